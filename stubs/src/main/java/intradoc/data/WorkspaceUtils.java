// Stand-in for the host's class: table helpers over a workspace.
package intradoc.data;

import java.util.ArrayList;
import java.util.List;

public class WorkspaceUtils {
  public static boolean doesTableExist(Workspace ws, String table, String[] tables) {
    try {
      ws.getColumnList(table);
      return true;
    } catch (DataException e) {
      return false;
    }
  }

  /** The column names of table, less the excluded ones (ignoring case). */
  public static String[] getColumnList(String table, Workspace ws, String[] excluded)
      throws DataException {
    List<String> names = new ArrayList<String>();
    for (FieldInfo fi : ws.getColumnList(table)) {
      boolean isExcluded = false;
      for (String name : excluded) {
        isExcluded |= name.equalsIgnoreCase(fi.m_name);
      }
      if (!isExcluded) {
        names.add(fi.m_name);
      }
    }
    return names.toArray(new String[0]);
  }

  public static int getRowCount(String table, String where, Workspace ws) throws DataException {
    ResultSet rset = ws.createResultSetSQL("SELECT COUNT(*) FROM " + table
        + (where == null ? "" : " WHERE " + where));
    return Integer.parseInt(rset.getStringValue(0));
  }
}
