// Stand-in for the host's interface: the context that carries cached objects through a request.
package intradoc.common;

public interface ExecutionContext {
  Object getCachedObject(String key);

  void setCachedObject(String key, Object obj);
}
