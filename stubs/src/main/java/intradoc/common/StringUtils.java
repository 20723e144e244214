// Stand-in for the host's class: splitting, joining and escaping of delimited lists.
package intradoc.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class StringUtils {
  /** Splits on delim; esc makes the next char literal, or, when esc == delim, a doubled delim. */
  public static Vector<String> parseArray(String str, char delim, char esc) {
    Vector<String> list = new Vector<String>();
    if (str == null || str.length() == 0) {
      return list;
    }
    StringBuilder item = new StringBuilder();
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c == esc && i + 1 < str.length() && (esc != delim || str.charAt(i + 1) == delim)) {
        item.append(str.charAt(++i));
      } else if (c == delim) {
        list.add(item.toString());
        item.setLength(0);
      } else {
        item.append(c);
      }
    }
    list.add(item.toString());
    return list;
  }

  /** As parseArray; with trim, entries are trimmed and blank ones dropped. */
  public static Vector<String> parseArrayEx(String str, char delim, char esc, boolean trim) {
    Vector<String> list = parseArray(str, delim, esc);
    if (trim) {
      Vector<String> trimmed = new Vector<String>();
      for (String item : list) {
        if (item.trim().length() > 0) {
          trimmed.add(item.trim());
        }
      }
      list = trimmed;
    }
    return list;
  }

  public static List<String> makeListFromSequence(String str, char delim, char esc, int flags) {
    return parseArray(str, delim, esc);
  }

  public static String[] makeStringArrayFromSequenceEx(String str, char delim, char esc,
      int flags) {
    return str == null ? null : parseArray(str, delim, esc).toArray(new String[0]);
  }

  public static List<String> appendListFromSequence(List<String> list, String str, int start,
      int len, char delim, char esc, int flags) {
    list.addAll(parseArray(str.substring(start, start + len), delim, esc));
    return list;
  }

  public static String createString(List<?> list, char delim, char esc) {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < list.size(); i++) {
      if (i > 0) {
        builder.append(delim);
      }
      builder.append(addEscapeChars(String.valueOf(list.get(i)), delim, esc));
    }
    return builder.toString();
  }

  public static boolean convertToBool(String str, boolean dflt) {
    if (str != null) {
      String value = str.trim().toLowerCase();
      if (value.equals("1") || value.equals("true") || value.equals("yes")) {
        return true;
      }
      if (value.equals("0") || value.equals("false") || value.equals("no")) {
        return false;
      }
    }
    return dflt;
  }

  /** Replaces each char found as map[i][0] by map[i][1]. */
  public static String escapeCharArray(char[] chars, String[][] map) {
    StringBuilder builder = new StringBuilder();
    for (char c : chars) {
      String replacement = String.valueOf(c);
      for (String[] entry : map) {
        if (entry[0].charAt(0) == c) {
          replacement = entry[1];
        }
      }
      builder.append(replacement);
    }
    return builder.toString();
  }

  /** Puts esc before each c and each esc. */
  public static String addEscapeChars(String str, char c, char esc) {
    StringBuilder builder = new StringBuilder();
    for (char ch : str.toCharArray()) {
      if (ch == c || ch == esc) {
        builder.append(esc);
      }
      builder.append(ch);
    }
    return builder.toString();
  }

  public static String createQuotableString(String str) {
    return str.replace("'", "''");
  }

  public static List<String> convertToList(String[] array) {
    return new ArrayList<String>(Arrays.asList(array));
  }
}
