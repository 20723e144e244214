/*
 * Configures the search companion and shapes query text before a search runs. init registers extra
 * text tokens and makes this object its own parser callback. prepareQueryText then joins any
 * QueryFilter onto the user's QueryText. doCallback rewrites a trailing "and" element into an "and
 * not" element while the configuration parses query elements.
 */
package talrezo.search;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcStringBuilder;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.search.CommonSearchConfigCompanionAdaptor;
import intradoc.server.SearchIndexerUtils;
import intradoc.shared.CommonSearchConfig;

public class TalreZoConfigurationCompanion extends CommonSearchConfigCompanionAdaptor {

  @Override
  public void init(CommonSearchConfig config) throws ServiceException {
    // Set, together with the callback, before super.init, so both are already in place while the
    // base class initialises.
    m_textExtras = new char[][] { { 'A', 'N', 'D' }, 
        { 'O', 'R' }, { 'N', 'O', 'T' },
        { 'i', 'd', 'c', 'c', 'o', 'n', 't', 'e', 'n', 't', 't', 'r', 'u', 'e', ' ', 'N', 'O', 'T' },
        { '%' }, { '_' }
    };
    m_parserCallback = this;
    super.init(config);
  }

  @Override
  public int prepareQueryText(DataBinder binder, ExecutionContext context) throws DataException,
      ServiceException {
    super.prepareQueryText(binder, context);
    String format = SearchIndexerUtils.getSearchQueryFormat(binder, context);
    boolean isUniversal = format.equalsIgnoreCase("Universal");
    String queryFilter = binder.getAllowMissing("QueryFilter");
    // A blank or missing filter leaves QueryText untouched; otherwise the joined text replaces
    // both QueryText and OriginalQueryText.
    if (queryFilter != null && queryFilter.trim().length() != 0) {
      String queryText = binder.get("QueryText");
      IdcStringBuilder queryBuilder = new IdcStringBuilder();
      // Example in Universal format: QueryText "foo" and filter "bar" give "(foo)  <AND>  bar";
      // with an empty QueryText the result is just "bar".
      if (queryText != null && queryText.trim().length() != 0) {
        queryBuilder.append('(');
        queryBuilder.append(queryText);
        queryBuilder.append(") ");
        if (isUniversal) {
          queryBuilder.append(" <AND> ");
        } else {
          // let search config file handle returning necessary strings
          m_config.getParsedElements("and", m_config.getCurrentEngineName()).appendElements(
              queryBuilder, null, null);
        }
        queryBuilder.append(' ');
      }
      queryBuilder.append(queryFilter);
      binder.putLocal("QueryText", queryBuilder.toString());
      binder.putLocal("OriginalQueryText", queryBuilder.toString());

    }
    if (Report.m_verbose) {
      Report.trace("searchquery", "preparedQueryText: " + binder.getLocal("QueryText"), null);
    }
    return 0;
  }

  public long getMonitoredOperators() {
    return 262144L;
  }

  public int doCallback(IdcStringBuilder queryBuilder, DataBinder binder,
      ExecutionContext context, String... elementInfo) throws ServiceException {
    try {
      // replace a trailing "and" element with an "and not" element
      if (elementInfo[4] != null && elementInfo[4].equals("and") && queryBuilder.m_length > 7 ) {
        queryBuilder.setLength(queryBuilder.m_length - 7);
        elementInfo[0] = "not[andNot]";
      }
      StringBuffer buf = m_config.parseElement(elementInfo[0], elementInfo[1], elementInfo[2]);
      queryBuilder.append(buf);
    } catch (DataException e) {
      throw new ServiceException(e);
    }
    return 0;
  }

  public static Object idcVersionInfo(Object object) {
    return "releaseInfo=dev,releaseRevision=$Rev: 77370 $"; //$NON-NLS-1$
  }
}
