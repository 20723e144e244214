// Stand-in for the host's class: folders, and a lock per folder within this process.
package intradoc.common;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class FileUtils {
  protected static final Set<String> m_reserved = new HashSet<String>();

  /**
   * depth is ignored in this stub; the host limits how many missing parent folders it creates.
   */
  public static void checkOrCreateDirectory(String dir, int depth) throws ServiceException {
    File file = new File(dir);
    if (!file.isDirectory() && !file.mkdirs()) {
      throw new ServiceException(LocaleUtils.encodeMessage("csUnableToCreateDir", null, dir));
    }
  }

  public static void reserveDirectory(String dir) throws ServiceException {
    synchronized (m_reserved) {
      try {
        while (!m_reserved.add(dir)) {
          m_reserved.wait();
        }
      } catch (InterruptedException e) {
        throw new ServiceException(e);
      }
    }
  }

  public static void releaseDirectory(String dir) {
    synchronized (m_reserved) {
      m_reserved.remove(dir);
      m_reserved.notifyAll();
    }
  }

  public static String getAbsolutePath(String dir, String file) {
    return new File(file).isAbsolute() ? file : new File(dir, file).getPath();
  }
}
