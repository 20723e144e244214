// Stand-in for the host's interface: the class a provider's data names to configure it.
package intradoc.provider;

import intradoc.common.ServiceException;
import intradoc.data.DataException;

public interface ProviderConfig {
  void init(Provider provider) throws DataException, ServiceException;
}
