// Stand-in for the host's class: the environment, the shared tables and shared objects.
package intradoc.shared;

import intradoc.common.NumberUtils;
import intradoc.data.DataResultSet;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SharedObjects {
  protected static Properties m_environment = new Properties();
  protected static Map<String, DataResultSet> m_tables =
      new ConcurrentHashMap<String, DataResultSet>();
  protected static Map<String, Object> m_objects = new ConcurrentHashMap<String, Object>();

  public static String getEnvironmentValue(String key) {
    return m_environment.getProperty(key);
  }

  public static int getEnvironmentInt(String key, int dflt) {
    return NumberUtils.parseInteger(getEnvironmentValue(key), dflt);
  }

  public static void putEnvironmentValue(String key, String value) {
    m_environment.setProperty(key, value);
  }

  public static DataResultSet getTable(String name) {
    return m_tables.get(name);
  }

  public static void putTable(String name, DataResultSet table) {
    m_tables.put(name, table);
  }

  public static Object getObject(String group, String key) {
    return m_objects.get(group + "/" + key);
  }

  /** A null object removes the key. */
  public static void putObject(String group, String key, Object obj) {
    if (obj == null) {
      m_objects.remove(group + "/" + key);
    } else {
      m_objects.put(group + "/" + key, obj);
    }
  }
}
