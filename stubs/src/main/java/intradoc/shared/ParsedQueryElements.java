// Stand-in for the host's class: the text of one query element of a search engine.
package intradoc.shared;

import intradoc.common.IdcStringBuilder;

public class ParsedQueryElements {
  protected String m_text;

  public ParsedQueryElements(String text) {
    m_text = text;
  }

  public String parse(String field, String value) {
    return m_text.replace("%F", field == null ? "" : field).replace("%V",
        value == null ? "" : value);
  }

  public void appendElements(IdcStringBuilder builder, String field, String value) {
    builder.append(parse(field, value));
  }
}
