// Stand-in for the host's class: a service request, its binder and workspace.
package intradoc.server;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.data.DataBinder;
import intradoc.data.Workspace;

public class Service extends ExecutionContextAdaptor {
  public DataBinder m_binder;
  public Workspace m_workspace;
}
