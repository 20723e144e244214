/*
 * Checks how prepareQueryText joins QueryFilter to QueryText. In Native format it uses the
 * engine's AND, spaced three each side. A blank filter is dropped, and a filter with no query text
 * stands alone without parentheses.
 */
package talrezo.search;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import talrezo.HostTestCase;
import talrezo.example.TalreZoExample;

public class TalreZoConfigurationCompanionTest extends HostTestCase {
  static String queryText(String... params) throws Exception {
    return TalreZoExample.runRequest("prepareQueryText", params).getLocal("QueryText");
  }

  @Test
  public void otherFormatsTakeTheEngineAndAndBlanksAreLeftOut() throws Exception {
    assertEquals("(report)   AND   Public", queryText("QueryText=report", "QueryFilter=Public",
        "SearchQueryFormat=Native"));
    assertEquals("report", queryText("QueryText=report", "QueryFilter= "));
    assertEquals("Public", queryText("QueryFilter=Public"));
  }
}
