// Stand-in for the host's class: no string resources are loaded, so a key stands for itself.
package intradoc.common;

public class LocaleResources {
  public static String getString(String key, ExecutionContext cxt) {
    return key;
  }
}
