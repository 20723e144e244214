// Stand-in for the host's class: the base of a service handler, given its service in init.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

public class ServiceHandler {
  protected Service m_service;
  protected DataBinder m_binder;
  protected Workspace m_workspace;

  public void init(Service service) throws ServiceException, DataException {
    m_service = service;
    m_binder = service.m_binder;
    m_workspace = service.m_workspace;
  }

  public void cleanup(boolean isError) {
  }
}
