// Stand-in for the host's class: number parsing with a default.
package intradoc.common;

public class NumberUtils {
  public static int parseInteger(String str, int dflt) {
    return (int)parseLong(str, dflt);
  }

  public static long parseLong(String str, long dflt) {
    try {
      return str == null ? dflt : Long.parseLong(str.trim());
    } catch (NumberFormatException e) {
      return dflt;
    }
  }
}
