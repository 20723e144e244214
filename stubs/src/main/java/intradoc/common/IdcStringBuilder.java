// Stand-in for the host's class: a string builder whose public m_length always equals its length.
package intradoc.common;

public class IdcStringBuilder {
  public int m_length;
  protected StringBuilder m_builder;

  public IdcStringBuilder() {
    this("");
  }

  public IdcStringBuilder(String str) {
    m_builder = new StringBuilder(str);
    m_length = m_builder.length();
  }

  public IdcStringBuilder append(char c) {
    m_builder.append(c);
    m_length = m_builder.length();
    return this;
  }

  public IdcStringBuilder append(int i) {
    return append(String.valueOf(i));
  }

  public IdcStringBuilder append(Object obj) {
    return append(String.valueOf(obj));
  }

  public IdcStringBuilder append(CharSequence str) {
    m_builder.append(str);
    m_length = m_builder.length();
    return this;
  }

  public IdcStringBuilder append(String str) {
    return append((CharSequence)str);
  }

  public void setLength(int length) {
    m_builder.setLength(length);
    m_length = length;
  }

  public int length() {
    return m_length;
  }

  public String toString() {
    return m_builder.toString();
  }
}
