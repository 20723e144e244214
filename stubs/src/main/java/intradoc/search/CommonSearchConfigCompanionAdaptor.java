// Stand-in for the host's class: the base of a search configuration companion. The host's query
// parser is not rebuilt, so prepareQueryText keeps the query text as OriginalQueryText and puts it
// back as the prepared QueryText (empty when missing).
package intradoc.search;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.shared.CommonSearchConfig;

public class CommonSearchConfigCompanionAdaptor {
  protected CommonSearchConfig m_config;
  /** Operator and wildcard tokens the parser watches for. */
  protected char[][] m_textExtras;
  /** The object whose doCallback the parser calls for a monitored operator. */
  protected Object m_parserCallback;

  public void init(CommonSearchConfig config) throws ServiceException {
    m_config = config;
  }

  public int prepareQueryText(DataBinder binder, ExecutionContext context) throws DataException,
      ServiceException {
    String queryText = binder.getLocal("QueryText");
    binder.putLocal("OriginalQueryText", queryText == null ? "" : queryText);
    binder.putLocal("QueryText", binder.getLocal("OriginalQueryText"));
    return 0;
  }
}
