// Stand-in for the host's interface: named values that a query binds.
package intradoc.data;

public interface Parameters {
  /** The value of key, or null when there is none. */
  String getAllowMissing(String key);
}
