// Stand-in for the host's class: the name, type and length of a field.
package intradoc.data;

public class FieldInfo {
  public static final int TYPE_INT = 3;
  public static final int TYPE_DATE = 5;
  public static final int TYPE_STRING = 6;

  public String m_name;
  public int m_type = TYPE_STRING;
  public int m_maxLen;
  public boolean m_isFixedLen;

  public void copy(FieldInfo fi) {
    m_name = fi.m_name;
    m_type = fi.m_type;
    m_maxLen = fi.m_maxLen;
    m_isFixedLen = fi.m_isFixedLen;
  }

  public boolean equals(Object obj) {
    return obj instanceof FieldInfo && ((FieldInfo)obj).m_type == m_type
        && String.valueOf(m_name).equals(((FieldInfo)obj).m_name);
  }

  public int hashCode() {
    return String.valueOf(m_name).hashCode() * 31 + m_type;
  }
}
