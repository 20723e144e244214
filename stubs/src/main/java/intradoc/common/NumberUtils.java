// Stand-in for the host's class: number parsing with a default.
package intradoc.common;

public class NumberUtils {
  public static int parseInteger(String str, int dflt) {
    return (int)parseLong(str, dflt);
  }

  public static long parseLong(String str, long dflt) {
    try {
      return Long.parseLong(str.trim());
    } catch (RuntimeException e) {
      return dflt;
    }
  }
}
