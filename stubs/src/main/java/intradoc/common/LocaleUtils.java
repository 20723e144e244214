// Stand-in for the host's class: message encoding and the ODBC date form.
package intradoc.common;

import intradoc.data.DataException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LocaleUtils {
  static final String ODBC_FORMAT = "'{ts '''yyyy-MM-dd HH:mm:ss.SSS'''}'";

  public static String encodeMessage(String key, String msg, Object... args) {
    StringBuilder builder = new StringBuilder("!").append(key);
    for (Object arg : args) {
      builder.append(',').append(arg);
    }
    return msg == null ? builder.toString() : builder.append(msg).toString();
  }

  public static String formatODBC(Date date) {
    return new SimpleDateFormat(ODBC_FORMAT).format(date);
  }

  public static Date parseODBC(String str) throws DataException {
    try {
      return new SimpleDateFormat(ODBC_FORMAT).parse(str);
    } catch (ParseException e) {
      throw new DataException(encodeMessage("csDateParseError", null, str), e);
    }
  }
}
