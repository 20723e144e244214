// Stand-in for the host's class: the typed return value of a script function.
package intradoc.server.script;

public class ScriptExtensionUtils {
  /** Type 0 the string of o, 1 a Boolean, 2 a Long, 3 a Double. */
  public static Object computeReturnObject(int type, boolean b, int i, double d, Object o) {
    switch (type) {
    case 1:
      return b;
    case 2:
      return (long)i;
    case 3:
      return d;
    default:
      return o == null ? null : o.toString();
    }
  }
}
