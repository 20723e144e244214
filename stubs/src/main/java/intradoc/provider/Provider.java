// Stand-in for the host's class: a provider made from its data (ProviderName, ProviderClass,
// ProviderConfig), kept in Providers by name.
package intradoc.provider;

import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;

import java.util.Properties;

public class Provider {
  protected DataBinder m_data;
  protected Object m_provider;
  protected Properties m_states = new Properties();

  public Provider(DataBinder data) {
    m_data = data;
  }

  /** Creates the ProviderClass from the data, then the ProviderConfig, and calls its init. */
  public void init() throws DataException, ServiceException {
    Providers.m_providers.put(getName(), this);
    ProviderConfig config;
    try {
      m_provider = Class.forName(m_data.getLocal("ProviderClass"))
          .getConstructor(DataBinder.class).newInstance(m_data);
      config = (ProviderConfig)Class.forName(m_data.getLocal("ProviderConfig")).newInstance();
    } catch (ReflectiveOperationException e) {
      throw new ServiceException(e);
    }
    config.init(this);
  }

  public String getName() {
    return m_data.getLocal("ProviderName");
  }

  public Object getProvider() {
    return m_provider;
  }

  public DataBinder getProviderData() {
    return m_data;
  }

  public void markState(String state) {
    m_states.put("is" + state.toLowerCase(), "1");
  }

  public boolean checkState(String key, boolean dflt) {
    return StringUtils.convertToBool(m_states.getProperty(key.toLowerCase()), dflt);
  }
}
