// Stand-in for the host's class: a result set held in memory, standing on its first row when new.
package intradoc.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class DataResultSet implements ResultSet {
  public FieldInfo[] m_fieldInfos = new FieldInfo[0];
  public List<String[]> m_rows = new ArrayList<String[]>();
  protected int m_currentRow;
  protected boolean m_isCopyAborted;

  public DataResultSet() {
  }

  public DataResultSet(String[] fieldNames) {
    m_fieldInfos = new FieldInfo[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      m_fieldInfos[i] = new FieldInfo();
      m_fieldInfos[i].m_name = fieldNames[i];
    }
  }

  protected int getFieldIndex(String name) {
    for (int i = 0; i < m_fieldInfos.length; i++) {
      if (m_fieldInfos[i].m_name.equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  public void addRow(Vector row) {
    String[] values = new String[m_fieldInfos.length];
    for (int i = 0; i < values.length; i++) {
      values[i] = i < row.size() && row.get(i) != null ? row.get(i).toString() : "";
    }
    m_rows.add(values);
  }

  public Properties getCurrentRowProps() {
    Properties props = new Properties();
    for (int i = 0; i < m_fieldInfos.length; i++) {
      props.put(m_fieldInfos[i].m_name, getStringValue(i));
    }
    return props;
  }

  public int getNumRows() {
    return m_rows.size();
  }

  /** Takes the fields and up to max rows of rset from its current row on. */
  public void copy(ResultSet rset, int max) {
    DataResultSet source = (DataResultSet)rset;
    m_fieldInfos = source.m_fieldInfos;
    m_rows = new ArrayList<String[]>();
    int row = source.m_currentRow;
    for (; row < source.m_rows.size() && m_rows.size() < max; row++) {
      m_rows.add(source.m_rows.get(row));
    }
    m_isCopyAborted = row < source.m_rows.size();
    m_currentRow = 0;
  }

  public boolean isCopyAborted() {
    return m_isCopyAborted;
  }

  /** Appends the rows of rset whose key value is not yet present. */
  public void merge(String key, ResultSet rset, boolean isReplace) {
    DataResultSet source = (DataResultSet)rset;
    int keyIndex = getFieldIndex(key);
    Set<String> keys = new HashSet<String>();
    for (String[] row : m_rows) {
      keys.add(row[keyIndex]);
    }
    for (source.first(); source.isRowPresent(); source.next()) {
      // isReplace is ignored in this stub, so a row whose key is already present is never
      // replaced, unlike the host's merge, which replaces it when isReplace is true.
      if (keys.add(source.getStringValueByName(key))) {
        Vector<String> row = new Vector<String>();
        for (FieldInfo fi : m_fieldInfos) {
          row.add(source.getStringValueByName(fi.m_name));
        }
        addRow(row);
      }
    }
  }

  public boolean first() {
    m_currentRow = 0;
    return isRowPresent();
  }

  public boolean next() {
    m_currentRow++;
    return isRowPresent();
  }

  public boolean isRowPresent() {
    return m_currentRow < m_rows.size();
  }

  public boolean isEmpty() {
    return m_rows.isEmpty();
  }

  public String getStringValue(int index) {
    return m_rows.get(m_currentRow)[index];
  }

  public String getStringValueByName(String name) {
    int index = getFieldIndex(name);
    return index < 0 || !isRowPresent() ? null : getStringValue(index);
  }

  public boolean getFieldInfo(String name, FieldInfo fi) {
    int index = getFieldIndex(name);
    if (index >= 0) {
      fi.copy(m_fieldInfos[index]);
    }
    return index >= 0;
  }
}
