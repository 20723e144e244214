// Stand-in for the host's class: the indexer configuration and the query format of a search.
package intradoc.server;

import intradoc.common.ExecutionContext;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;
import intradoc.indexer.IndexerConfig;
import intradoc.shared.SharedObjects;

public class SearchIndexerUtils {
  public static IndexerConfig getIndexerConfig(Workspace ws, String cycle) throws DataException {
    return new IndexerConfig();
  }

  /** SearchQueryFormat from the binder, else the environment, else Universal. */
  public static String getSearchQueryFormat(DataBinder binder, ExecutionContext cxt) {
    String format = binder.getAllowMissing("SearchQueryFormat");
    if (format == null) {
      format = SharedObjects.getEnvironmentValue("SearchQueryFormat");
    }
    return format == null ? "Universal" : format;
  }
}
