// Stand-in for the host's class: query parameters kept in a map.
package intradoc.data;

import java.util.Map;

public class MapParameters implements Parameters {
  protected Map<Object, Object> m_map;

  public MapParameters(Map map) {
    m_map = map;
  }

  public void setObject(String key, Object value) {
    m_map.put(key, value);
  }

  public String getAllowMissing(String key) {
    Object value = m_map.get(key);
    return value == null ? null : value.toString();
  }
}
