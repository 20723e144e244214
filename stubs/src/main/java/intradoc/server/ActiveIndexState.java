// Stand-in for the host's class: the properties of the active search index, set by the start.
package intradoc.server;

import java.util.Properties;

public class ActiveIndexState {
  protected static Properties m_properties = new Properties();

  public static String getActiveProperty(String key) {
    return m_properties.getProperty(key);
  }

  public static void setActiveProperty(String key, String value) {
    m_properties.setProperty(key, value);
  }
}
