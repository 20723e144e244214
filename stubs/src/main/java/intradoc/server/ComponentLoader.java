// Stand-in for the host's class: the folders of the loaded components, set by the start.
package intradoc.server;

import java.util.Properties;

public class ComponentLoader {
  protected static Properties m_componentDirs = new Properties();

  public static String getComponentDir(String name) {
    return m_componentDirs.getProperty(name);
  }

  public static void setComponentDir(String name, String dir) {
    m_componentDirs.setProperty(name, dir);
  }
}
