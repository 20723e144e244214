// Stand-in for the host's class: the display form of a script value.
package intradoc.common;

public class ScriptUtils {
  public static String getDisplayString(Object value, ExecutionContext cxt) {
    return value == null ? "" : value.toString();
  }
}
