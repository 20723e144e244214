// Stand-in for the host's class: the started providers by name.
package intradoc.provider;

import intradoc.data.Workspace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Providers {
  protected static Map<String, Provider> m_providers = new ConcurrentHashMap<String, Provider>();

  public static Provider getProvider(String name) {
    return m_providers.get(name);
  }

  /** Releases the calling thread's connections of every workspace provider. */
  public static void releaseConnections() {
    for (Provider provider : m_providers.values()) {
      if (provider.getProvider() instanceof Workspace) {
        ((Workspace)provider.getProvider()).releaseConnection();
      }
    }
  }
}
