/*
 * Calls helpers of a fresh handler directly, covering map diffs, zone-field encoding,
 * additional-field checks and update queries. It also drives the optimize and rebuild actions
 * through runRequest against a status binder saved beforehand.
 */
package talrezo.server;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import intradoc.data.DataBinder;
import intradoc.data.FieldInfo;
import intradoc.shared.IndexerCollectionData;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import talrezo.HostTestCase;
import talrezo.example.TalreZoExample;

public class OracleTextIndexerServiceHandlerTest extends HostTestCase {
  OracleTextIndexerServiceHandler m_handler = new OracleTextIndexerServiceHandler();

  static Map<String, String> map(String... keysAndValues) {
    // Arguments are key/value pairs; an odd count fails on keysAndValues[i + 1].
    Map<String, String> map = new HashMap<String, String>();
    for (int i = 0; i < keysAndValues.length; i += 2) {
      map.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return map;
  }

  @Test
  public void compareMapsFindsAddedChangedAndDeletedKeys() {
    Map<String, String> old = map("a", "1", "b", "2", "c", "3");
    HashMap[] diffs = m_handler.compareMaps(old, map("a", "1", "b", "9", "d", "4"));
    // The first map holds added and changed keys with their new values.
    assertEquals(map("b", "9", "d", "4"), diffs[0]);
    // The second holds changed keys with their new values and deleted keys mapped to null.
    assertEquals(map("b", "9", "c", null), diffs[1]);
    assertEquals(null, diffs[2]);
    // For identical maps all three results are null, not empty maps.
    assertEquals(asList(null, null, null), asList(m_handler.compareMaps(old, old)));
  }

  @Test
  public void updateZoneFieldsKeepsReadableEntriesInHex() {
    Properties props = new Properties();
    props.put("xReaders", "alice(15),bob(2),carol");
    props.put("xGroup", "bob(2)");
    Hashtable<String, String> zones = new Hashtable<String, String>(map("xReaders", "",
        "xGroup", "", "xMissing", ""));
    // Entries counted (2) are left out, while those counted (15) or with no count are kept,
    // hex-coded behind a z prefix and separated by a space. A field with nothing kept gets
    // idcnull, and a zone field missing from props gets no z entry.
    m_handler.updateZoneFields(props, zones);
    assertEquals("z616c696365 z6361726f6c", props.get("zxReaders"));
    assertEquals("idcnull", props.get("zxGroup"));
    assertEquals(null, props.get("zxMissing"));
  }

  @Test
  public void additionalFieldsChangeWhenTheEnvironmentDiffers() {
    DataBinder binder = new DataBinder();
    // The binder starts empty and differs from the environment, so the call reports a change and
    // copies the environment value in.
    assertTrue(m_handler.checkAndUpdateAdditionalFields("ZonedSecurityFields", binder));
    assertEquals("dSecurityGroup,xReaders", binder.getLocal("ZonedSecurityFields"));
    binder.putLocal("ZonedSecurityFields", "DSECURITYGROUP,XREADERS");
    // The comparison ignores case, so the upper-case list counts as unchanged.
    assertFalse(m_handler.checkAndUpdateAdditionalFields("ZonedSecurityFields", binder));
    assertFalse(m_handler.checkAndUpdateAdditionalFields("DrillDownFields", binder));
    binder.putLocal("DrillDownFields", "xRegion");
    // DrillDownFields has no environment value, so a binder value counts as a change and is
    // removed.
    assertTrue(m_handler.checkAndUpdateAdditionalFields("DrillDownFields", binder));
    assertEquals(null, binder.getLocal("DrillDownFields"));
  }

  @Test
  public void updateQueryTakesDocMetaForAFieldWithoutDesign() {
    FieldInfo fi = new FieldInfo();
    fi.m_name = "xRegion";
    // A field with no design entry takes its value from DocMeta, matched on dID.
    assertEquals("UPDATE T SET xRegion = (SELECT xRegion FROM DocMeta WHERE T.dID = DocMeta.dID)",
        m_handler.constructUpdateQuery("T", new FieldInfo[] { fi }, new IndexerCollectionData()));
  }

  @Test
  public void busyActionsAreRefusedUnlessForced() throws Exception {
    DataBinder status = new DataBinder();
    status.putLocal("IndexOptimization", "Started");
    status.putLocal("IndexRebuild", "Indexing");
    OracleTextFieldStatusBinderUtils.saveBinder("status.hda", status);
    // With the status at Started and Indexing, both actions are refused and only set their
    // StatusMessage.
    assertEquals("csIndexOptimizationInAction", TalreZoExample.runRequest("optimizeIndex")
        .getLocal("StatusMessage"));
    assertEquals("csOracleTextRebuildInAction", TalreZoExample.runRequest("doFastRebuild")
        .getLocal("StatusMessage"));
    // The refused rebuild leaves the saved status untouched.
    assertEquals("Indexing", status("IndexRebuild"));
    // forceAction=1 runs the optimization despite the busy status, and it ends Idle.
    assertEquals(null, TalreZoExample.runRequest("optimizeIndex", "forceAction=1")
        .getLocal("StatusMessage"));
    assertEquals("Idle", status("IndexOptimization"));
  }
}
