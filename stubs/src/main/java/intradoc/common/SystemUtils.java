// Stand-in for the host's class: the verbose flag and exception dumps to stderr.
package intradoc.common;

public class SystemUtils {
  public static boolean m_verbose = false;

  public static void dumpException(String section, Throwable t) {
    Report.print("exception", section, null, t);
  }
}
