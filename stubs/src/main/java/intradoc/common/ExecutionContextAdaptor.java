// Stand-in for the host's class: an execution context that keeps its cached objects in a map.
package intradoc.common;

import java.util.Hashtable;
import java.util.Map;

public class ExecutionContextAdaptor implements ExecutionContext {
  protected Map<String, Object> m_cachedObjects = new Hashtable<String, Object>();

  public Object getCachedObject(String key) {
    return m_cachedObjects.get(key);
  }

  public void setCachedObject(String key, Object obj) {
    m_cachedObjects.put(key, obj);
  }
}
