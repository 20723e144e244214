// Stand-in for the database's text-index engine: the CTX_DDL procedures that stubs/ctxsys.sql
// declares in H2. They keep the CTXSYS tables; no text is indexed. Index names compare ignoring
// case.
package ctxsys;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CtxDdl {
  static int update(Connection con, String sql, Object... values) throws SQLException {
    try (PreparedStatement stmt = con.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        stmt.setObject(i + 1, values[i]);
      }
      return stmt.executeUpdate();
    }
  }

  /** A drop of what is not there fails. */
  static void drop(Connection con, String sql, String name) throws SQLException {
    if (update(con, sql, name) == 0) {
      throw new SQLException("DRG-10700: " + name + " does not exist");
    }
  }

  /** {IDX_ID, IDX_TABLE} of the index; an unknown index fails. */
  static Object[] index(Connection con, String name) throws SQLException {
    try (PreparedStatement stmt = con.prepareStatement(
        "SELECT IDX_ID, IDX_TABLE FROM CTXSYS.DR$INDEX WHERE UPPER(IDX_NAME) = UPPER(?)")) {
      stmt.setString(1, name);
      ResultSet rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new SQLException("DRG-10502: index " + name + " does not exist");
      }
      return new Object[] { rs.getInt(1), rs.getString(2) };
    }
  }

  public static void createPreference(Connection con, String name, String object)
      throws SQLException {
    update(con, "INSERT INTO CTXSYS.DR$PREFERENCE VALUES (?, ?)", name, object);
  }

  public static void dropPreference(Connection con, String name) throws SQLException {
    drop(con, "DELETE FROM CTXSYS.DR$PREFERENCE WHERE PRE_NAME = ?", name);
  }

  public static void setAttribute(Connection con, String name, String attribute, String value)
      throws SQLException {
    update(con, "INSERT INTO CTXSYS.DR$PREFERENCE_VALUE VALUES (?, ?, ?)", name, attribute, value);
  }

  public static void createSectionGroup(Connection con, String name, String type)
      throws SQLException {
    update(con, "INSERT INTO CTXSYS.DR$SECTION_GROUP VALUES (?, ?)", name, type);
  }

  public static void dropSectionGroup(Connection con, String name) throws SQLException {
    drop(con, "DELETE FROM CTXSYS.DR$SECTION_GROUP WHERE SGP_NAME = ?", name);
  }

  public static void addSdataSection(Connection con, String group, String section, String tag,
      String dataType) throws SQLException {
    update(con, "INSERT INTO CTXSYS.DR$SECTION VALUES (?, ?, ?, 'SDATA', ?)", group, section, tag,
        dataType);
  }

  public static void addZoneSection(Connection con, String group, String section, String tag)
      throws SQLException {
    update(con, "INSERT INTO CTXSYS.DR$SECTION VALUES (?, ?, ?, 'ZONE', NULL)", group, section,
        tag);
  }

  /**
   * Only checks that the index exists, and ignores every other argument. CTX_DDL.OPTIMIZE_INDEX
   * actually optimizes the index.
   */
  public static void optimizeIndex(Connection con, String name, String level, String maxTime,
      String token, String part, String tokenType, String parallelDegree) throws SQLException {
    index(con, name);
  }

  /** Adds the shadow index RIO$<id of the index>, on the index's table. */
  public static void createShadowIndex(Connection con, String name, String params,
      String parallelDegree) throws SQLException {
    Object[] index = index(con, name);
    update(con, "INSERT INTO CTXSYS.DR$INDEX SELECT MAX(IDX_ID) + 1, ?, ? FROM CTXSYS.DR$INDEX",
        "RIO$" + index[0], index[1]);
  }

  public static void dropShadowIndex(Connection con, String name) throws SQLException {
    drop(con, "DELETE FROM CTXSYS.DR$INDEX WHERE IDX_NAME = ?", "RIO$" + index(con, name)[0]);
  }

  /** Adds a pending row for each row of the index's table. */
  public static void populatePending(Connection con, String name) throws SQLException {
    Object[] index = index(con, name);
    update(con, "INSERT INTO CTXSYS.DR$PENDING SELECT ?, _ROWID_ FROM " + index[1], index[0]);
  }

  /** Indexes the pending rows of the index, which removes them. */
  public static void syncIndex(Connection con, String name, String memory, String part,
      String parallelDegree, String maxTime) throws SQLException {
    update(con, "DELETE FROM CTXSYS.DR$PENDING WHERE PND_CID = ?", index(con, name)[0]);
  }

  /** Swaps the shadow into the index, which removes the shadow. */
  public static void exchangeShadowIndex(Connection con, String name) throws SQLException {
    // Only drops the shadow's row; the index's own rows stay as they were.
    // CTX_DDL.EXCHANGE_SHADOW_INDEX swaps the shadow's data into the index.
    dropShadowIndex(con, name);
  }
}
