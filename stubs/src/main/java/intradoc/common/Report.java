// Stand-in for the host's class: reports to stderr; trace and debug only when verbose.
package intradoc.common;

public class Report {
  public static boolean m_verbose = false;

  public static void trace(String section, String msg, Throwable t) {
    if (m_verbose) {
      print("trace", section, msg, t);
    }
  }

  public static void debug(String section, String msg, Throwable t) {
    if (m_verbose) {
      print("debug", section, msg, t);
    }
  }

  public static void warning(String section, String msg, Throwable t) {
    print("warning", section, msg, t);
  }

  public static void error(String section, String msg, Throwable t) {
    print("error", section, msg, t);
  }

  static void print(String level, String section, String msg, Throwable t) {
    System.err.println(level + " [" + section + "] " + (msg == null ? "" : msg));
    if (t != null) {
      t.printStackTrace();
    }
  }
}
