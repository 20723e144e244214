// Stand-in for the host's JDBC workspace: named queries and plain SQL over the provider's
// JdbcConnectionString, one connection per thread.
package intradoc.jdbc;

import intradoc.common.LocaleUtils;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.Parameters;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JdbcWorkspace implements Workspace {
  protected DataBinder m_data;
  /** Query name to {query text, parameter lines}. */
  protected Map<String, String[]> m_queries = new ConcurrentHashMap<String, String[]>();
  /** Upper-case column label to its alias. */
  protected Map<String, String> m_columnMap = new ConcurrentHashMap<String, String>();
  protected ThreadLocal<Connection> m_connection = new ThreadLocal<Connection>();
  protected ThreadLocal<List<Object[]>> m_batch = new ThreadLocal<List<Object[]>>();
  protected int m_threadTimeout;

  public JdbcWorkspace(DataBinder data) {
    m_data = data;
  }

  public String getProperty(String key) {
    return m_data.getAllowMissing(key);
  }

  protected Connection getConnection() throws SQLException {
    if (m_connection.get() == null) {
      m_connection.set(DriverManager.getConnection(m_data.getLocal("JdbcConnectionString")));
    }
    return m_connection.get();
  }

  public void releaseConnection() {
    try {
      if (m_connection.get() != null) {
        m_connection.get().close();
      }
    } catch (SQLException ignore) {
    }
    m_connection.remove();
  }

  public void initConnections(int num) throws DataException {
    DataResultSet map = (DataResultSet)m_data.getResultSet("ColumnMap");
    if (map != null) {
      loadColumnMap(map);
    }
    try {
      getConnection();
    } catch (SQLException e) {
      throw new DataException(e);
    }
  }

  public void dbManagement(int type, DataBinder data) {
  }

  public int getThreadTimeout() {
    return m_threadTimeout;
  }

  public void setThreadTimeout(int timeout) {
    m_threadTimeout = timeout;
  }

  public void loadColumnMap(DataResultSet map) {
    for (map.first(); map.isRowPresent(); map.next()) {
      m_columnMap.put(map.getStringValue(0).toUpperCase(), map.getStringValue(1));
    }
  }

  public void addQueryDefs(DataResultSet defs) {
    for (defs.first(); defs.isRowPresent(); defs.next()) {
      m_queries.put(defs.getStringValueByName("name"), new String[] {
          defs.getStringValueByName("queryStr"), defs.getStringValueByName("parameters") });
    }
  }

  /** The query's text followed by its parameter values, taken by name and typed. */
  protected Object[] bindQuery(String name, Parameters params) throws DataException {
    String[] def = m_queries.get(name);
    if (def == null) {
      throw new DataException(LocaleUtils.encodeMessage("csQueryNotFound", null, name));
    }
    List<Object> query = new ArrayList<Object>();
    query.add(def[0]);
    for (String line : def[1].split("\n")) {
      String[] param = line.trim().split("\\s+");
      if (param[0].length() > 0) {
        String value = params == null ? null : params.getAllowMissing(param[0]);
        query.add(toObject(value, param.length > 1 ? param[1].toLowerCase() : "varchar"));
      }
    }
    return query.toArray();
  }

  protected Object toObject(String value, String type) throws DataException {
    boolean isText = type.equals("varchar") || type.equals("char") || type.equals("memo")
        || type.equals("clob");
    if (value == null || (value.length() == 0 && !isText)) {
      return null;
    } else if (type.equals("int")) {
      return Long.valueOf(value.trim());
    } else if (type.equals("date")) {
      return new Timestamp(LocaleUtils.parseODBC(value).getTime());
    } else if (type.startsWith("bool")) {
      return StringUtils.convertToBool(value, false);
    } else if (type.equals("float") || type.equals("decimal")) {
      return new BigDecimal(value.trim());
    }
    return value;
  }

  /** Runs {sql, values...}: a query gives its result set, anything else null. */
  protected ResultSet run(Object[] query, boolean isQuery, boolean isCallable)
      throws DataException {
    String sql = (String)query[0];
    try {
      Connection con = getConnection();
      PreparedStatement stmt = isCallable ? con.prepareCall(sql) : con.prepareStatement(sql);
      try {
        for (int i = 1; i < query.length; i++) {
          stmt.setObject(i, query[i]);
        }
        if (isQuery) {
          return toResultSet(stmt.executeQuery());
        }
        stmt.execute();
        return null;
      } finally {
        stmt.close();
      }
    } catch (SQLException e) {
      throw new DataException(LocaleUtils.encodeMessage("csDbError", null, sql), e);
    }
  }

  protected ResultSet toResultSet(java.sql.ResultSet rs) throws SQLException {
    ResultSetMetaData meta = rs.getMetaData();
    DataResultSet drset = new DataResultSet();
    drset.m_fieldInfos = new FieldInfo[meta.getColumnCount()];
    for (int i = 0; i < drset.m_fieldInfos.length; i++) {
      FieldInfo fi = drset.m_fieldInfos[i] = new FieldInfo();
      String label = meta.getColumnLabel(i + 1);
      String alias = m_columnMap.get(label.toUpperCase());
      fi.m_name = alias == null ? label : alias;
      fi.m_type = toFieldType(meta.getColumnType(i + 1));
      fi.m_isFixedLen = fi.m_type == FieldInfo.TYPE_STRING || fi.m_type == 2;
      fi.m_maxLen = fi.m_isFixedLen ? meta.getPrecision(i + 1) : 0;
    }
    while (rs.next()) {
      String[] row = new String[drset.m_fieldInfos.length];
      for (int i = 0; i < row.length; i++) {
        Timestamp date = drset.m_fieldInfos[i].m_type == FieldInfo.TYPE_DATE
            ? rs.getTimestamp(i + 1) : null;
        row[i] = date != null ? LocaleUtils.formatODBC(date) : rs.getString(i + 1);
        row[i] = row[i] == null ? "" : row[i];
      }
      drset.m_rows.add(row);
    }
    rs.close();
    return drset;
  }

  protected int toFieldType(int sqlType) {
    switch (sqlType) {
    case Types.BOOLEAN: case Types.BIT:
      return 1;
    case Types.CHAR:
      return 2;
    case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
      return FieldInfo.TYPE_INT;
    case Types.FLOAT: case Types.DOUBLE: case Types.REAL:
      return 4;
    case Types.DATE: case Types.TIMESTAMP: case Types.TIME:
      return FieldInfo.TYPE_DATE;
    case Types.BINARY: case Types.VARBINARY:
      return 7;
    case Types.BLOB:
      return 9;
    case Types.CLOB:
      return 10;
    case Types.DECIMAL: case Types.NUMERIC:
      return 11;
    default:
      return FieldInfo.TYPE_STRING;
    }
  }

  protected String toSqlType(FieldInfo fi) {
    switch (fi.m_type) {
    case 1:
      return "BOOLEAN";
    case FieldInfo.TYPE_INT:
      return "INT";
    case 4:
      return "DOUBLE";
    case FieldInfo.TYPE_DATE:
      return "TIMESTAMP";
    case 7: case 9:
      return "BLOB";
    case 8: case 10:
      return "CLOB";
    case 11:
      return "DECFLOAT";
    default:
      return (fi.m_type == 2 ? "CHAR" : "VARCHAR") + (fi.m_maxLen > 0 ? "(" + fi.m_maxLen + ")" : "");
    }
  }

  public ResultSet createResultSet(String name, Parameters params) throws DataException {
    return run(bindQuery(name, params), true, false);
  }

  public void execute(String name, Parameters params) throws DataException {
    run(bindQuery(name, params), false, false);
  }

  public void executeCallable(String name, Parameters params) throws DataException {
    run(bindQuery(name, params), false, true);
  }

  public ResultSet createResultSetSQL(String sql) throws DataException {
    return run(new Object[] { sql }, true, false);
  }

  public void executeSQL(String sql) throws DataException {
    run(new Object[] { sql }, false, false);
  }

  public void addBatch(String name, Parameters params) throws DataException {
    addToBatch(bindQuery(name, params));
  }

  public void addBatchSQL(String sql) {
    addToBatch(new Object[] { sql });
  }

  protected void addToBatch(Object[] query) {
    if (m_batch.get() == null) {
      m_batch.set(new ArrayList<Object[]>());
    }
    m_batch.get().add(query);
  }

  /** Runs the calling thread's batch, in order. */
  public void executeBatch() throws DataException {
    List<Object[]> batch = m_batch.get();
    m_batch.remove();
    for (Object[] query : batch == null ? new ArrayList<Object[]>() : batch) {
      run(query, false, false);
    }
  }

  public FieldInfo[] getColumnList(String table) throws DataException {
    return ((DataResultSet)createResultSetSQL("SELECT * FROM " + table + " WHERE 1 = 0"))
        .m_fieldInfos;
  }

  /** Adds the missing columns and alters the type of the existing ones. */
  public void alterTable(String table, FieldInfo[] addOrChange, String[] delete,
      String[] primaryKey) throws DataException {
    List<String> columns = new ArrayList<String>();
    for (FieldInfo fi : getColumnList(table)) {
      columns.add(fi.m_name.toUpperCase());
    }
    // delete and primaryKey are ignored in this stub, unlike the host's workspace, which also
    // drops the listed columns and sets the key.
    for (FieldInfo fi : addOrChange) {
      executeSQL("ALTER TABLE " + table + (columns.contains(fi.m_name.toUpperCase())
          ? " ALTER COLUMN " + fi.m_name + " SET DATA TYPE " : " ADD COLUMN " + fi.m_name + " ")
          + toSqlType(fi));
    }
  }
}
