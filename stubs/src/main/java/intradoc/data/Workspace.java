// Stand-in for the host's interface: a database reached through named queries and plain SQL.
package intradoc.data;

public interface Workspace {
  /** A value of the provider's data. */
  String getProperty(String key);

  void addQueryDefs(DataResultSet defs) throws DataException;

  ResultSet createResultSet(String name, Parameters params) throws DataException;

  void execute(String name, Parameters params) throws DataException;

  void executeCallable(String name, Parameters params) throws DataException;

  void addBatch(String name, Parameters params) throws DataException;

  ResultSet createResultSetSQL(String sql) throws DataException;

  void executeSQL(String sql) throws DataException;

  void addBatchSQL(String sql) throws DataException;

  void executeBatch() throws DataException;

  FieldInfo[] getColumnList(String table) throws DataException;

  void alterTable(String table, FieldInfo[] addOrChange, String[] delete, String[] primaryKey)
      throws DataException;

  void loadColumnMap(DataResultSet map);

  int getThreadTimeout();

  void setThreadTimeout(int timeout);

  void initConnections(int num) throws DataException;

  void dbManagement(int type, DataBinder data) throws DataException;

  /** Releases the calling thread's connection. */
  void releaseConnection();
}
