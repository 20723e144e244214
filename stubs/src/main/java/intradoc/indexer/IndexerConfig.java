// Stand-in for the host's class: the indexer's own values over the environment.
package intradoc.indexer;

import intradoc.common.NumberUtils;
import intradoc.common.StringUtils;
import intradoc.data.DataResultSet;
import intradoc.shared.SharedObjects;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexerConfig {
  protected Properties m_values = new Properties();

  public String getValue(String key) {
    String value = m_values.getProperty(key);
    return value != null ? value : SharedObjects.getEnvironmentValue(key);
  }

  public String getConfigValue(String key) {
    return getValue(key);
  }

  public void setValue(String key, String value) {
    m_values.put(key, value);
  }

  public boolean getBoolean(String key, boolean dflt) {
    return StringUtils.convertToBool(getValue(key), dflt);
  }

  public int getInteger(String key, int dflt) {
    return NumberUtils.parseInteger(getValue(key), dflt);
  }

  public DataResultSet getTable(String name) {
    return SharedObjects.getTable(name);
  }

  /** Replaces each <$Name$> by the value of Name, or by nothing. */
  public String parseScriptValue(String str) {
    Matcher matcher = Pattern.compile("<\\$(\\w+)\\$>").matcher(str);
    StringBuffer buf = new StringBuffer();
    while (matcher.find()) {
      String value = getValue(matcher.group(1));
      matcher.appendReplacement(buf, Matcher.quoteReplacement(value == null ? "" : value));
    }
    return matcher.appendTail(buf).toString();
  }

  public String getScriptValue(String key) {
    return parseScriptValue(getValue(key));
  }
}
