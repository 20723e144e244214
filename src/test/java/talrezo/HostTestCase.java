package talrezo;

import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Providers;
import intradoc.server.DirectoryLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import talrezo.example.TalreZoExample;
import talrezo.server.OracleTextFieldStatusBinderUtils;

/** Starts the host once through the example's start, on in-memory databases made anew for each
 * test from the example's scripts, with a new data folder for each test. */
public abstract class HostTestCase {
  /**
   * Static: the host is started once for the JVM and shared by every test class, because startHost
   * sets global state that is never undone.
   */
  protected static Workspace s_ws;

  @Rule
  public TemporaryFolder m_dataDir = new TemporaryFolder();

  /** The example's connection string, on the in-memory database name. */
  protected static String connectionString(String name) throws Exception {
    // For example, "jdbc:h2:./db;MODE=Oracle" becomes
    // "jdbc:h2:mem:system;DB_CLOSE_DELAY=-1;MODE=Oracle". DB_CLOSE_DELAY=-1 keeps the in-memory
    // database alive while no connection is open.
    return TalreZoExample.readConfig("src/example/config.cfg").getProperty("JdbcConnectionString")
        .replaceFirst("jdbc:h2:[^;]*", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
  }

  @Before
  public void startHost() throws Exception {
    if (s_ws == null) {
      Properties config = TalreZoExample.readConfig("src/example/config.cfg");
      config.setProperty("JdbcConnectionString", connectionString("system"));
      TalreZoExample.startHost(config);
      s_ws = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
    }
    // the next connection runs the scripts again
    s_ws.executeSQL("DROP ALL OBJECTS");
    Providers.releaseConnections();
    // A new folder for each test, so status and field files written by one test never reach the
    // next.
    DirectoryLocator.setAppDataDirectory(m_dataDir.getRoot().getPath());
  }

  protected static String status(String key) throws Exception {
    return OracleTextFieldStatusBinderUtils.loadBinder("status.hda").getLocal(key);
  }

  protected static String query(Workspace ws, String sql) throws Exception {
    // First column of the first row.
    return ws.createResultSetSQL(sql).getStringValue(0);
  }

  /** The sorted values of a field of a result set. */
  protected static List<String> values(DataBinder binder, String rsetName, String field) {
    DataResultSet rset = (DataResultSet)binder.getResultSet(rsetName);
    List<String> values = new ArrayList<String>();
    for (rset.first(); rset.isRowPresent(); rset.next()) {
      values.add(rset.getStringValueByName(field));
    }
    // Sorted so that assertions do not depend on row order.
    Collections.sort(values);
    return values;
  }
}
