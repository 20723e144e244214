/*
 * Marks search fields as optimized in the TALREZO field design map. It reads the field list saved
 * in optimizedfields.hda, falls back to dDocName and dDocTitle, and sets isOptimized to "1" on
 * each matching field's properties.
 */
package talrezo.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.shared.FilterImplementor;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class SearchFieldDesignMapFilter implements FilterImplementor {

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException {
    // The cached array holds the engine name at index 0, an optional binder at 1 and the field
    // design map at 3.
    Object[] objs = (Object[])cxt.getCachedObject("SearchFieldDesignMapObjs"); 
    // Acts only for TALREZO, and only when no SearchFieldInfo result set is already
    // supplied.
    if (objs == null || !(((String) objs[0]).equals("TALREZO")) 
        || (objs[1] != null  && ((DataBinder)objs[1]).getResultSet("SearchFieldInfo") != null)) {
      return 0;
    }
    Hashtable designMap = (Hashtable)objs[3];
    DataBinder optFieldsBinder = OracleTextFieldStatusBinderUtils.loadBinder("optimizedfields.hda");
    String optFieldsStr = optFieldsBinder.getLocal("optimizedFields");
    if (optFieldsStr == null) {
      optFieldsStr = "dDocName,dDocTitle";
    }
    @SuppressWarnings("unchecked")
    List<String> optFields = StringUtils.makeListFromSequence(optFieldsStr, ',', ',', 0);
    // Listed fields with no entry in the design map are skipped; the filter always returns 0.
    for (String optField : optFields) {
      Properties prop = (Properties)designMap.get(optField);
      if (prop != null) {
        prop.put("isOptimized", "1");
      }
    }
    return 0;
  }

  public static Object idcVersionInfo(Object object) {
    return "releaseInfo=dev,releaseRevision=$Rev: 63534 $"; //$NON-NLS-1$
  }

}
