// Stand-in for the host's class: value look-ups in a result set.
package intradoc.data;

public class ResultSetUtils {
  /** The valueName field of the first row whose keyName field is keyValue, or null. */
  public static String findValue(ResultSet rset, String keyName, String keyValue,
      String valueName) {
    for (rset.first(); rset.isRowPresent(); rset.next()) {
      if (keyValue.equals(rset.getStringValueByName(keyName))) {
        return rset.getStringValueByName(valueName);
      }
    }
    return null;
  }

  public static String getValue(ResultSet rset, String name) {
    return rset.getStringValueByName(name);
  }
}
