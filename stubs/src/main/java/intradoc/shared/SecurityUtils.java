// Stand-in for the host's class: security entries such as "name(15)".
package intradoc.shared;

public class SecurityUtils {
  /** {"name", "15"} for "name(15)"; {str, dflt} without brackets. */
  public static String[] parseSecurityFlags(String str, String dflt) {
    int open = str.indexOf('(');
    int close = str.indexOf(')', open);
    if (open < 0 || close < 0) {
      return new String[] { str, dflt };
    }
    return new String[] { str.substring(0, open), str.substring(open + 1, close) };
  }
}
