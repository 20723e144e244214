// Stand-in for the host's class: column map rows.
package intradoc.data;

import java.util.Vector;

public class QueryUtils {
  /** Adds the row {NAME in upper case, name}. */
  public static void addColumnMapRow(DataResultSet map, String name) {
    Vector<String> row = new Vector<String>();
    row.add(name.toUpperCase());
    row.add(name);
    map.addRow(row);
  }
}
