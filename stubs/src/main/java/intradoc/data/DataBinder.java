// Stand-in for the host's class: local data and named result sets, and their .hda text form.
package intradoc.data;

import intradoc.common.LocaleUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

public class DataBinder implements Parameters {
  protected Properties m_localData = new Properties();
  protected Map<String, ResultSet> m_resultSets = new LinkedHashMap<String, ResultSet>();

  public Properties getLocalData() {
    return m_localData;
  }

  public String getLocal(String key) {
    return m_localData.getProperty(key);
  }

  public void putLocal(String key, String value) {
    if (value == null) {
      m_localData.remove(key);
    } else {
      m_localData.put(key, value);
    }
  }

  public void removeLocal(String key) {
    m_localData.remove(key);
  }

  /** The local value, else the value in the current row of the first result set that has it. */
  public String getAllowMissing(String key) {
    String value = getLocal(key);
    for (ResultSet rset : m_resultSets.values()) {
      if (value == null) {
        value = rset.getStringValueByName(key);
      }
    }
    return value;
  }

  public String get(String key) throws DataException {
    String value = getAllowMissing(key);
    if (value == null) {
      throw new DataException(LocaleUtils.encodeMessage("csUnableToFindValue", null, key));
    }
    return value;
  }

  public ResultSet getResultSet(String name) {
    return m_resultSets.get(name);
  }

  public void addResultSet(String name, ResultSet rset) {
    m_resultSets.put(name, rset);
  }

  public DataBinder createShallowCopyCloneResultSets() {
    DataBinder binder = new DataBinder();
    binder.m_localData.putAll(m_localData);
    for (Map.Entry<String, ResultSet> entry : m_resultSets.entrySet()) {
      DataResultSet copy = new DataResultSet();
      entry.getValue().first();
      copy.copy(entry.getValue(), Integer.MAX_VALUE);
      binder.addResultSet(entry.getKey(), copy);
    }
    return binder;
  }

  public void send(Writer writer) throws IOException {
    writer.write("@Properties LocalData\n");
    for (String key : new TreeSet<String>(m_localData.stringPropertyNames())) {
      writer.write(encode(key) + "=" + encode(getLocal(key)) + "\n");
    }
    writer.write("@end\n");
    for (Map.Entry<String, ResultSet> entry : m_resultSets.entrySet()) {
      DataResultSet rset = (DataResultSet)entry.getValue();
      writer.write("@ResultSet " + entry.getKey() + "\n" + rset.m_fieldInfos.length + "\n");
      for (FieldInfo fi : rset.m_fieldInfos) {
        writer.write(encode(fi.m_name) + "\n");
      }
      for (String[] row : rset.m_rows) {
        for (String value : row) {
          writer.write(encode(value) + "\n");
        }
      }
      writer.write("@end\n");
    }
    writer.flush();
  }

  public void receive(BufferedReader reader) throws IOException {
    String line;
    while ((line = reader.readLine()) != null) {
      if (line.startsWith("@Properties")) {
        while (!(line = reader.readLine()).equals("@end")) {
          int index = line.indexOf('=');
          putLocal(decode(line.substring(0, index)), decode(line.substring(index + 1)));
        }
      } else if (line.startsWith("@ResultSet ")) {
        String name = line.substring("@ResultSet ".length());
        String[] fields = new String[Integer.parseInt(reader.readLine().trim())];
        for (int i = 0; i < fields.length; i++) {
          fields[i] = decode(reader.readLine());
        }
        DataResultSet rset = new DataResultSet(fields);
        Vector<String> row = new Vector<String>();
        while (!(line = reader.readLine()).equals("@end")) {
          row.add(decode(line));
          if (row.size() == fields.length) {
            rset.addRow(row);
            row = new Vector<String>();
          }
        }
        addResultSet(name, rset);
      }
    }
  }

  static String encode(String value) {
    return value.replace("\\", "\\\\").replace("\n", "\\n");
  }

  static String decode(String value) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) {
        c = value.charAt(++i) == 'n' ? '\n' : value.charAt(i);
      }
      builder.append(c);
    }
    return builder.toString();
  }
}
