// The example start: it plays the host's part for TalreZo, and no more.
package talrezo.example;

import intradoc.common.ScriptInfo;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.resource.ResourceLoader;
import intradoc.server.ActiveIndexState;
import intradoc.server.ComponentLoader;
import intradoc.server.DirectoryLocator;
import intradoc.server.Service;
import intradoc.server.SubjectManager;
import intradoc.shared.CommonSearchConfig;
import intradoc.shared.PluginFilters;
import intradoc.shared.SharedObjects;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import talrezo.indexer.OracleTextSubjectCallback;
import talrezo.search.TalreZoConfigurationCompanion;
import talrezo.server.OracleTextIndexerServiceHandler;
import talrezo.server.SearchFieldDesignMapFilter;
import talrezo.server.TalreZoScriptExtensions;

/**
 * Command-line driver that fills the host's shared state, opens the SystemDatabase provider and
 * runs one named request; the tests reuse readConfig, startHost, startProvider and runRequest as
 * their own host setup.
 */
public class TalreZoExample {
  public static void main(String[] args) throws Exception {
    // At least the host config file and the request name are needed; with fewer arguments the
    // process exits with status 2.
    if (args.length < 2) {
      System.err.println("usage: TalreZoExample <host config file> <request> [name=value ...]");
      System.exit(2);
    }
    startHost(readConfig(args[0]));
    // Every argument after the first two is passed on as a parameter; with exactly two arguments
    // this array is empty.
    String[] params = new String[args.length - 2];
    System.arraycopy(args, 2, params, 0, params.length);
    DataBinder binder = runRequest(args[1], params);
    // The whole binder, locals and result sets, is written to standard output as UTF-8, so the
    // caller sees what the request left in it.
    binder.send(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
    // Releases the connections the providers hold before the program ends.
    Providers.releaseConnections();
  }

  /** Reads name=value lines; lines starting with # are comments. */
  public static Properties readConfig(String file) throws IOException {
    Properties config = new Properties();
    for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
      // The name is the text before the first '=', so a value may itself hold '=': "a=b=c" gives a
      // with value "b=c".
      int index = line.indexOf('=');
      // index > 0 skips lines with no '=' and lines that start with '=', because those have an
      // empty name.
      if (index > 0 && !line.startsWith("#")) {
        config.setProperty(line.substring(0, index).trim(), line.substring(index + 1).trim());
      }
    }
    return config;
  }

  /** Loads the environment and tables, registers the component and starts SystemDatabase. */
  public static void startHost(Properties config) throws Exception {
    String componentDir = config.getProperty("ComponentDir");
    // The component's defaults are read first; putAll then lets any key in the host config replace
    // the default of the same name.
    Properties environment = readConfig(componentDir + "/resources/talrezo_environment.cfg");
    environment.putAll(config);
    // Every merged key goes into the shared environment, where the component's code reads its
    // settings.
    for (String key : environment.stringPropertyNames()) {
      SharedObjects.putEnvironmentValue(key, environment.getProperty(key));
    }
    Map<String, DataResultSet> tables =
        ResourceLoader.loadTables(componentDir + "/resources/talrezo_resource.htm");
    for (Map.Entry<String, DataResultSet> table : tables.entrySet()) {
      SharedObjects.putTable(table.getKey(), table.getValue());
    }
    // ColumnTranslation is registered with columns column and alias but no rows.
    SharedObjects.putTable("ColumnTranslation", new DataResultSet(new String[] { "column",
        "alias" }));
    ComponentLoader.setComponentDir("TalreZo", componentDir);
    DirectoryLocator.setAppDataDirectory(config.getProperty("DataDir"));
    // Names the active index from the host config; the tests' query flag key Queriesots1 follows
    // from this value.
    ActiveIndexState.setActiveProperty("ActiveIndex", config.getProperty("ActiveIndex"));

    // The field-design filter and the dynamicqueries subject callback are registered before
    // SystemDatabase starts, so they are in place for anything the provider start sets off.
    PluginFilters.registerFilter("SearchFieldDesignMap", new SearchFieldDesignMapFilter());
    SubjectManager.registerCallback("dynamicqueries", new OracleTextSubjectCallback());

    Workspace ws = startProvider("SystemDatabase", config.getProperty("JdbcConnectionString"));
    // This must follow the provider start, since it reads DocMetaDefinition through the new
    // workspace and keeps it as a shared table.
    SharedObjects.putTable("DocMetaDefinition",
        (DataResultSet)ws.createResultSetSQL("SELECT * FROM DocMetaDefinition"));
  }

  /** Starts a JDBC workspace provider configured by OracleTextProviderConfig. */
  public static Workspace startProvider(String name, String connectionString) throws Exception {
    DataBinder data = new DataBinder();
    // The provider is described only by binder locals: its name, the JDBC workspace class, the
    // component's provider config class and the connection string.
    data.putLocal("ProviderName", name);
    data.putLocal("ProviderClass", "intradoc.jdbc.JdbcWorkspace");
    data.putLocal("ProviderConfig", "talrezo.server.OracleTextProviderConfig");
    data.putLocal("JdbcConnectionString", connectionString);
    Provider provider = new Provider(data);
    provider.init();
    // After init the provider holds its workspace, which is returned cast to Workspace.
    return (Workspace)provider.getProvider();
  }

  /**
   * Runs a service action of OracleTextIndexerServiceHandler by name, isOptimizedField with the
   * field name as its parameter, or prepareQueryText; name=value parameters go into the binder.
   */
  public static DataBinder runRequest(String request, String... params) throws Exception {
    DataBinder binder = new DataBinder();
    // Parameters are split like config lines but not trimmed; one with no name before '=' is not
    // put in the binder, yet isOptimizedField still receives every parameter as a plain argument.
    for (String param : params) {
      int index = param.indexOf('=');
      if (index > 0) {
        binder.putLocal(param.substring(0, index), param.substring(index + 1));
      }
    }
    Service service = new Service();
    service.m_binder = binder;
    // The Service gets this binder and the SystemDatabase workspace, so startHost must have run
    // before any request.
    service.m_workspace = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
    if (request.equals("isOptimizedField")) {
      TalreZoScriptExtensions extensions = new TalreZoScriptExtensions();
      ScriptInfo info = new ScriptInfo();
      // Only the first entry of the extension's function and definition tables is evaluated.
      info.m_key = extensions.m_functionTable[0];
      info.m_entry = extensions.m_functionDefinitionTable[0];
      // One slot beyond the parameters receives the result: for "xRegion" args is {"xRegion",
      // null}, and the answer is read from args[1] as "true" or "false".
      Object[] args = new Object[params.length + 1];
      System.arraycopy(params, 0, args, 0, params.length);
      extensions.evaluateFunction(info, args, service);
      binder.putLocal("isOptimizedField", String.valueOf(args[params.length]));
    } else if (request.equals("prepareQueryText")) {
      TalreZoConfigurationCompanion companion = new TalreZoConfigurationCompanion();
      // The companion is initialised with a fresh CommonSearchConfig, and prepareQueryText
      // rewrites QueryText in the binder.
      companion.init(new CommonSearchConfig());
      companion.prepareQueryText(binder, service);
    } else {
      // Threads alive before the action are remembered so the ones it starts can be told apart
      // afterwards.
      Set<Thread> running = Thread.getAllStackTraces().keySet();
      OracleTextIndexerServiceHandler handler = new OracleTextIndexerServiceHandler();
      handler.init(service);
      try {
        // The request names a public no-argument method of the handler, such as optimizeIndex or
        // doFastRebuild; any other name throws NoSuchMethodException.
        OracleTextIndexerServiceHandler.class.getMethod(request).invoke(handler);
      } catch (InvocationTargetException e) {
        // Rethrows the action's own exception instead of the reflection wrapper, so callers and
        // tests see the real failure.
        throw (Exception)e.getCause();
      }
      // wait for the background work that the action started
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        // Only new non-daemon threads are joined; a thread that has already finished no longer
        // appears in the list.
        if (!running.contains(thread) && !thread.isDaemon()) {
          thread.join();
        }
      }
      // Cleanup runs only after the background work has ended.
      handler.cleanup(false);
    }
    return binder;
  }
}
