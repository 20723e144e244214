/*
 * Sets up the TalreZo database provider. It merges column translations into the provider's column
 * map, fills in connection defaults, loads the component's query resources and then opens the
 * connections. For a provider other than SystemDatabase it also updates the column map from the
 * system database's DocMeta columns. Last, it marks the provider ready and forces a refresh of the
 * dynamicqueries subject.
 */
package talrezo.server;

import intradoc.common.FileUtils;
import intradoc.common.NumberUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.Workspace;
import intradoc.provider.Provider;
import intradoc.provider.ProviderConfig;
import intradoc.provider.Providers;
import intradoc.resource.ResourceLoader;
import intradoc.server.ComponentLoader;
import intradoc.server.SubjectManager;
import intradoc.shared.SharedObjects;

import talrezo.indexer.OracleTextUtils;

public class OracleTextProviderConfig implements ProviderConfig {
  protected Provider m_provider = null;
  protected Workspace m_workspace = null;

  @Override
  public void init(Provider pr) throws DataException, ServiceException {
    m_provider = pr;
    m_workspace = (Workspace)m_provider.getProvider();

    DataBinder binder = m_provider.getProviderData();
    DataResultSet drset = SharedObjects.getTable("ColumnTranslation");
    DataResultSet columnMap = (DataResultSet)binder.getResultSet("ColumnMap");
  
    // Without a provider ColumnMap the shared ColumnTranslation table is used as is; otherwise its
    // rows are merged in on the "column" field.
    if (columnMap == null) {
      columnMap = drset;
    } else {
      columnMap.merge("column", drset, false);
    }
    binder.addResultSet("ColumnMap", columnMap);

    // A missing NumConnections setting falls back to two connections.
    int num = NumberUtils.parseInteger(binder.getLocal("NumConnections"), 2);
    
    // An explicit provider setting wins; the environment value comes next and the built-in list
    // last.
    if (binder.getAllowMissing("OracleConnPrepQueries") == null) {
      // connection preparation queries, taken from the environment or the defaults
      String prepQueries = SharedObjects.getEnvironmentValue("OracleConnPrepQueries");
      if (prepQueries == null) {
        prepQueries = "UindexOptimizerMode,UcharLengthSemantics,UparamNlsSort,UparamNlsComp,UparamCursorSharing,UenableResultSetInterface";
      }
      binder.putLocal("OracleConnPrepQueries", prepQueries);
    }
    // Runs after the prep-query default is filled in, so that setting is already in the provider
    // data passed here.
    m_workspace.dbManagement(-1,m_provider.getProviderData());
    loadResources(); // queries are loaded before the connections are initialized
    m_workspace.initConnections(num);

    // Column details come from SystemDatabase's DocMeta table, so that provider must be
    // registered; the step is skipped when this provider is SystemDatabase itself.
    if (!m_provider.getName().equalsIgnoreCase("SystemDatabase")) {
      Workspace systemDatabase = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
      FieldInfo[] fis = systemDatabase.getColumnList("DocMeta");
      OracleTextUtils.updateColumnMap(m_workspace, fis);
    }
    // Marked ready only after the queries, connections and column map are set up.
    pr.markState("ready");
    SubjectManager.forceRefresh("dynamicqueries");
  }

  public void loadResources() throws DataException, ServiceException {
    DataBinder providerData = m_provider.getProviderData();
    String queryFile = providerData.getLocal("QueryResourceFile");
    // Both the query file and table names fall back to component defaults under
    // TalreZo/resources.
    if (queryFile == null) {
      queryFile = "talrezo_query.htm";
    }

    String location = ComponentLoader.getComponentDir("TalreZo");
    location += "/resources";
    // With the defaults this gives <TalreZo component dir>/resources/talrezo_query.htm and table
    // TalreZo_Queries; the queries are registered under the provider's name.
    String absResPath = FileUtils.getAbsolutePath(location, queryFile);
    String tableNames = providerData.getLocal("QueryResourceTables");
    if (tableNames == null) {
      tableNames = "TalreZo_Queries";
    }
    String cmptName = m_provider.getName();
    ResourceLoader.loadQueries(absResPath, tableNames, m_workspace, cmptName);
  }

  public static Object idcVersionInfo(Object object) {
    return "releaseInfo=dev,releaseRevision=$Rev: 64921 $";
  }
}
