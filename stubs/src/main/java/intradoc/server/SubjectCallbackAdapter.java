// Stand-in for the host's class: the base of a callback on a subject's refresh.
package intradoc.server;

import intradoc.common.ServiceException;
import intradoc.data.DataException;

public class SubjectCallbackAdapter {
  public void refresh(String subject) throws DataException, ServiceException {
  }
}
