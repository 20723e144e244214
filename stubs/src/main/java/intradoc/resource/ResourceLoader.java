// Stand-in for the host's class: reads the tables of a resource file, each written as
// <@table Name@> and an HTML table whose first row names the columns, up to <@end@>.
package intradoc.resource;

import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.Workspace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResourceLoader {
  public static Map<String, DataResultSet> loadTables(String file) throws ServiceException {
    String text;
    try {
      text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new ServiceException(LocaleUtils.encodeMessage("csResourceFileLoadError", null, file),
          e);
    }
    Map<String, DataResultSet> tables = new LinkedHashMap<String, DataResultSet>();
    Matcher table = Pattern.compile("<@table (\\S+)@>(.*?)<@end@>", Pattern.DOTALL).matcher(text);
    while (table.find()) {
      DataResultSet drset = null;
      Matcher row = Pattern.compile("<tr>(.*?)</tr>", Pattern.DOTALL).matcher(table.group(2));
      while (row.find()) {
        Vector<String> values = new Vector<String>();
        Matcher cell = Pattern.compile("<td>(.*?)</td>", Pattern.DOTALL).matcher(row.group(1));
        while (cell.find()) {
          values.add(cell.group(1));
        }
        if (drset == null) {
          drset = new DataResultSet(values.toArray(new String[0]));
        } else {
          drset.addRow(values);
        }
      }
      tables.put(table.group(1), drset);
    }
    return tables;
  }

  /** Hands the named tables (comma separated) of the file to the workspace as query definitions. */
  public static void loadQueries(String file, String tableNames, Workspace ws, String name)
      throws DataException, ServiceException {
    Map<String, DataResultSet> tables = loadTables(file);
    for (String tableName : StringUtils.parseArrayEx(tableNames, ',', '^', true)) {
      if (tables.get(tableName) == null) {
        throw new ServiceException(LocaleUtils.encodeMessage("csResourceTableMissing", null,
            tableName, file));
      }
      ws.addQueryDefs(tables.get(tableName));
    }
  }
}
