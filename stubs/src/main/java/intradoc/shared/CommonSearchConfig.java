// Stand-in for the host's class: the current engine's query elements, from the shared table
// SearchQueryElements (engine, element, text).
package intradoc.shared;

import intradoc.common.LocaleUtils;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;

public class CommonSearchConfig {
  public String getCurrentEngineName() {
    return SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
  }

  public ParsedQueryElements getParsedElements(String name, String engine) throws DataException {
    DataResultSet elements = SharedObjects.getTable("SearchQueryElements");
    for (elements.first(); elements.isRowPresent(); elements.next()) {
      if (elements.getStringValueByName("engine").equalsIgnoreCase(engine)
          && elements.getStringValueByName("element").equals(name)) {
        return new ParsedQueryElements(elements.getStringValueByName("text"));
      }
    }
    throw new DataException(LocaleUtils.encodeMessage("csSearchQueryElementMissing", null, name,
        engine));
  }

  /** The element's text of the current engine, with %F and %V replaced by field and value. */
  public StringBuffer parseElement(String name, String field, String value) throws DataException {
    return new StringBuffer(getParsedElements(name, getCurrentEngineName()).parse(field, value));
  }
}
