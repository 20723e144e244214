// Stand-in for the host's interface: rows of string values with a current row.
package intradoc.data;

public interface ResultSet {
  boolean first();

  boolean next();

  boolean isRowPresent();

  boolean isEmpty();

  String getStringValue(int index);

  /** The value of the named field (ignoring case) in the current row, or null. */
  String getStringValueByName(String name);

  /** Fills fi with the named field's info; false when there is no such field. */
  boolean getFieldInfo(String name, FieldInfo fi);
}
