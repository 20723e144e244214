/*
 * Tests the OracleTextUtils helpers directly: building otsMeta, laying out and creating sections,
 * naming indexes, ordering meta fields, and storing and loading designs in the system database.
 * Each test uses either designs built by hand with addField or the host's TALREZO design, read
 * fresh for that test.
 */
package talrezo.indexer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import intradoc.common.ExecutionContextAdaptor;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.indexer.IndexerConfig;
import intradoc.provider.Providers;
import intradoc.server.SearchIndexerUtils;
import intradoc.server.SearchLoader;
import intradoc.shared.IndexerCollectionData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;

import talrezo.HostTestCase;

public class OracleTextUtilsTest extends HostTestCase {
  /**
   * props are name/value pairs; an odd count makes props[i + 1] fail with
   * ArrayIndexOutOfBoundsException.
   */
  static void addField(IndexerCollectionData data, String name, int type, String... props) {
    FieldInfo fi = new FieldInfo();
    fi.m_name = name;
    fi.m_type = type;
    data.m_fieldInfos.put(name, fi);
    data.m_fieldDesignMap.put(name, new Properties());
    for (int i = 0; i < props.length; i += 2) {
      data.m_fieldDesignMap.get(name).put(props[i], props[i + 1]);
    }
  }

  static String names(HashMap map) {
    // Keys are sorted first so the assertions do not depend on HashMap order, for example "[a,
    // b]".
    return new TreeSet<Object>(map.keySet()).toString();
  }

  @Test
  public void buildOtsMetaEscapesFillsInMissingValuesAndCuts() {
    Properties props = new Properties();
    props.put("a", "x:y\\z\nw");
    props.put("b", "");
    props.put("c", "ab:cd");
    props.put("d", "::::");
    props.put("zg", " ");
    // In sd sections a value is upper-cased with ':', '\' and newline escaped: "x:y\z\nw" becomes
    // "X\:Y\\Z\nW". Blank b and absent e get the fill-in "-". Then comes the marker T, then the
    // drill-down section holding a's raw value and a comma. Last is zone g, whose blank value also
    // becomes "-".
    assertEquals("<sda>X\\:Y\\\\Z\\nW</sda><sdb>-</sdb><sde>-</sde>T<sdDrillDown>x:y\\z\nw,"
        + "</sdDrillDown><zg>-</zg>", OracleTextUtils.buildOtsMeta(props, asList("a", "b", "e"),
        new String[] { "a", "b" }, Collections.singletonMap("g", "g"), true, "-", "T").toString());
    // With a limit of 4, escaped values are cut to 4 characters without splitting an escape:
    // "ab:cd" becomes "AB\:" and "::::" becomes "\:\:".
    assertEquals("<sdc>AB\\:</sdc><sdd>\\:\\:</sdd>T", OracleTextUtils.buildOtsMeta(props,
        asList("c", "d"), null, new HashMap(), true, "-", "T", 4).toString());
  }

  @Test
  public void retrieveSectionsLaysOutTheSections() throws Exception {
    IndexerCollectionData data = new IndexerCollectionData();
    addField(data, "dDocName", FieldInfo.TYPE_STRING);
    addField(data, "xNote", FieldInfo.TYPE_STRING, "IsFieldSection", "1");
    addField(data, "xTopic", FieldInfo.TYPE_STRING, "isOptimized", "1");
    addField(data, "dInDate", FieldInfo.TYPE_DATE, "IsFieldSearchOptimized", "1");
    addField(data, "xCount", FieldInfo.TYPE_INT);
    HashMap[][] sections = OracleTextUtils.retrieveSections(data,
        SearchIndexerUtils.getIndexerConfig(null, "update"));
    // The first list holds sd-prefixed strings marked isOptimized, the int and date fields by
    // name, and sddDocName and sddDocTitle, which come from the config; the date marked
    // IsFieldSearchOptimized is also in the second list.
    assertEquals("[dInDate, sddDocName, sddDocTitle, sdxTopic, xCount]", names(sections[0][0]));
    assertEquals("[dInDate]", names(sections[0][1]));
    // The string fields form the other list, and xNote, marked IsFieldSection, also appears in its
    // second list.
    assertEquals("[dDocName, xNote, xTopic]", names(sections[1][0]));
    assertEquals("[xNote]", names(sections[1][1]));
  }

  @Test
  public void createSectionsAllowsAtMost32SdataSections() throws Exception {
    IndexerCollectionData data = new IndexerCollectionData();
    for (int i = 0; i < 30; i++) {
      addField(data, "xCount" + i, FieldInfo.TYPE_INT);
    }
    IndexerConfig config = SearchIndexerUtils.getIndexerConfig(null, "update");
    // The 30 int sections plus the two sd sections the config adds make exactly 32 SDATA sections.
    OracleTextUtils.createSections("T", s_ws, config, data, new ExecutionContextAdaptor(), null);
    assertEquals("32", query(s_ws, "SELECT COUNT(*) FROM CTXSYS.DR$SECTION WHERE SEC_TYPE = "
        + "'SDATA'"));
    addField(data, "xCount30", FieldInfo.TYPE_INT);
    try {
      OracleTextUtils.createSections("T", s_ws, config, data, new ExecutionContextAdaptor(), null);
      fail();
    } catch (DataException e) {
      // A 31st int field would make 33 sections, so creation fails with that count in the message.
      assertEquals("!csOracleTextNumSDataSectionExceedLimits,33", e.getMessage());
    }
  }

  @Test
  public void getIndexNameShortensLongNamesWhenAsked() {
    assertEquals("FT_IdcText1otsContent", OracleTextUtils.getIndexName("IdcText1", "otsContent",
        s_ws));
    DataBinder data = Providers.getProvider("SystemDatabase").getProviderData();
    // The setting lives in the shared provider data, so it is removed in finally to keep it from
    // reaching later tests.
    data.putLocal("useShortIndexName", "true");
    try {
      assertEquals("FT_Idc53a5a878tent", OracleTextUtils.getIndexName("IdcText1", "otsContent",
          s_ws));
      // With an empty column name the index name is just FT_ plus the table.
      assertEquals("FT_IdcText1", OracleTextUtils.getIndexName("IdcText1", "", s_ws));
    } finally {
      data.removeLocal("useShortIndexName");
    }
  }

  @Test
  public void designIsStoredAndLoadedBack() throws Exception {
    IndexerCollectionData design = SearchLoader.retrieveIndexDesign("TALREZO");
    design.m_fieldDesignMap.get("xRegion").put("note:1", "a:b^c");
    OracleTextUtils.storeCollectionDesign("ots1", design, s_ws);
    design.m_fieldDesignMap.get("xRegion").put("IsSortable", "true");
    // The second store replaces the first, and the load must return the value containing ':' and
    // '^' unchanged.
    OracleTextUtils.storeCollectionDesign("ots1", design, s_ws);
    IndexerCollectionData loaded = OracleTextUtils.loadCollectionDesign("ots1", s_ws);
    assertEquals(design.m_fieldInfos, loaded.m_fieldInfos);
    assertEquals(design.m_fieldDesignMap, loaded.m_fieldDesignMap);
    assertEquals(design.m_securityInfos.keySet(), loaded.m_securityInfos.keySet());
    // A design never stored loads as an empty design and does not fail.
    assertEquals(0, OracleTextUtils.loadCollectionDesign("ots2", s_ws).m_fieldInfos.size());
    design.m_fieldDesignMap.remove("xRegion");
    OracleTextUtils.storeCollectionDesign("ots1", design, s_ws);
    // A field removed from the design map loads back with empty properties, not as absent.
    assertEquals(new Properties(), OracleTextUtils.loadCollectionDesign("ots1", s_ws)
        .m_fieldDesignMap.get("xRegion"));
  }

  @Test
  public void metaFieldsOrderListOrdersTheSearchableFields() throws Exception {
    IndexerCollectionData design = SearchLoader.retrieveIndexDesign("TALREZO");
    // The requested fields come first, in the order given, after a leading comma, and the
    // remaining searchable fields follow.
    assertTrue(OracleTextUtils.getMetaFieldsAsString("xRegion,dDocTitle", s_ws, design)
        .startsWith(",xRegion,dDocTitle,"));
  }
}
