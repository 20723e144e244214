// Stand-in for the host's class: the data folder, set by the start.
package intradoc.server;

public class DirectoryLocator {
  protected static String m_appDataDir;

  public static String getAppDataDirectory() {
    return m_appDataDir;
  }

  public static void setAppDataDirectory(String dir) {
    m_appDataDir = dir;
  }
}
