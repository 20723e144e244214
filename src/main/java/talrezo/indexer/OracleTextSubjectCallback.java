/*
 * When the search index subject refreshes and the active index is ots1 or ots2, sets that index's
 * "Queries" flag in the TalreZo shared-object group to false; any other active index is left
 * alone.
 */
package talrezo.indexer;

import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.server.ActiveIndexState;
import intradoc.server.SubjectCallbackAdapter;
import intradoc.shared.SharedObjects;

public class OracleTextSubjectCallback extends SubjectCallbackAdapter {

  public void refresh(String subject) throws DataException, ServiceException {
    String activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
    if (activeIndex != null && (activeIndex.equals("ots1") || activeIndex.equals("ots2"))) {
      SharedObjects.putObject("TalreZo", "Queries" + activeIndex, Boolean.FALSE);
    }
  }

  public static Object idcVersionInfo(Object object) {
    return "releaseInfo=dev,releaseRevision=$Rev: 85908 $"; //$NON-NLS-1$
  }
}
