/*
 * Runs each handler action, the query rewrite, the design lookup and a provider start end to end
 * on the host that HostTestCase sets up. Every test starts from a fresh database and an empty data
 * folder. Results are checked in three places: the status and optimized-field binders saved in
 * that folder, the TalreZo shared objects, and the CTXSYS tables in the in-memory database. Some
 * tests change shared state, such as the indexer provider name or cached objects, and set it back
 * or clear it themselves.
 */
package talrezo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import intradoc.common.IdcStringBuilder;
import intradoc.data.DataBinder;
import intradoc.data.FieldInfo;
import intradoc.data.Workspace;
import intradoc.indexer.IndexerWorkObject;
import intradoc.provider.Providers;
import intradoc.server.SearchIndexerUtils;
import intradoc.server.SearchLoader;
import intradoc.server.SubjectManager;
import intradoc.shared.CommonSearchConfig;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.SharedObjects;

import org.junit.Test;

import talrezo.example.TalreZoExample;
import talrezo.indexer.OracleTextUtils;
import talrezo.search.TalreZoConfigurationCompanion;
import talrezo.server.OracleTextFieldStatusBinderUtils;

/** One test for each job, started as the host starts it. */
public class JobsTest extends HostTestCase {
  /**
   * Expected start of otsMeta for document 1: name and title in sd sections, the region in an sdx
   * section, then the idccontenttrue marker. sd section values are stored in upper case, so the
   * region reads NORTH here, while the separate index test reads North from the column.
   */
  static final String META1 = "<sddDocName>DOC1</sddDocName><sddDocTitle>ANNUAL REPORT</sddDocTitle>"
      + "<sdxRegion>NORTH</sdxRegion>idccontenttrue";

  @Test
  public void providerStartLoadsQueriesMapsDocMetaColumnsAndRefreshes() throws Exception {
    // The flag is set first so the test can see that the provider start resets it.
    SharedObjects.putObject("TalreZo", "Queriesots1", Boolean.TRUE);
    Workspace ws = TalreZoExample.startProvider("Other", connectionString("other"));
    assertTrue(Providers.getProvider("Other").checkState("IsReady", false));
    DataBinder binder = new DataBinder();
    binder.putLocal("indexName", "FT_IDCTEXT1");
    // This only succeeds if the provider start loaded the component's queries, such as
    // QoracleTextInternalIndexInfo.
    assertEquals("1", ws.createResultSet("QoracleTextInternalIndexInfo", binder).getStringValue(0));
    FieldInfo fi = new FieldInfo();
    // The column is selected under the upper-case alias DDOCNAME; the check below expects the
    // field to come back as dDocName.
    ws.createResultSetSQL("SELECT dDocName AS DDOCNAME FROM IdcText1").getFieldInfo("dDocName", fi);
    assertEquals("dDocName", fi.m_name);
    assertEquals(Boolean.FALSE, SharedObjects.getObject("TalreZo", "Queriesots1"));
  }

  @Test
  public void queryFilterIsJoinedToQueryText() throws Exception {
    DataBinder binder = TalreZoExample.runRequest("prepareQueryText", "QueryText=report",
        "QueryFilter=Public");
    // QueryText is wrapped in parentheses and joined to the filter with " <AND> ", two spaces on
    // each side; OriginalQueryText holds the same joined text.
    assertEquals("(report)  <AND>  Public", binder.getLocal("QueryText"));
    assertEquals("(report)  <AND>  Public", binder.getLocal("OriginalQueryText"));
  }

  @Test
  public void notAfterAndBecomesAndNot() throws Exception {
    TalreZoConfigurationCompanion companion = new TalreZoConfigurationCompanion();
    companion.init(new CommonSearchConfig());
    IdcStringBuilder builder = new IdcStringBuilder("report  AND  ");
    // After "and", the trailing "  AND  " is cut and "NOT " appended: "report  AND  " becomes
    // "report NOT ".
    companion.doCallback(builder, new DataBinder(), null, "not", null, null, null, "and");
    assertEquals("report NOT ", builder.toString());
    builder = new IdcStringBuilder("report ");
    // After "or", "idccontenttrue NOT " is appended, so NOT gets idccontenttrue as its left
    // operand.
    companion.doCallback(builder, new DataBinder(), null, "not", null, null, null, "or");
    assertEquals("report idccontenttrue NOT ", builder.toString());
  }

  @Test
  public void designMarksOptimizedFields() throws Exception {
    IndexerCollectionData design = SearchLoader.retrieveIndexDesign("TALREZO");
    assertEquals("1", design.m_fieldDesignMap.get("dDocTitle").get("isOptimized"));
    assertEquals(null, design.m_fieldDesignMap.get("xRegion").get("isOptimized"));
    // updateOptimizedFields marks xRegion in the TALREZO design only; the OTHER design below stays
    // unmarked.
    TalreZoExample.runRequest("updateOptimizedFields", "addedFields=xRegion");
    design = SearchLoader.retrieveIndexDesign("TALREZO");
    assertEquals("1", design.m_fieldDesignMap.get("xRegion").get("isOptimized"));
    design = SearchLoader.retrieveIndexDesign("OTHER");
    assertEquals(null, design.m_fieldDesignMap.get("xRegion").get("isOptimized"));
  }

  @Test
  public void isOptimizedFieldReadsTheStoredDesign() throws Exception {
    IndexerCollectionData design = SearchLoader.retrieveIndexDesign("TALREZO");
    design.m_fieldDesignMap.get("xRegion").put("isOptimized", "1");
    OracleTextUtils.storeCollectionDesign("ots1", design, s_ws);
    // The cached OptimizedFields object is cleared so the lookup reads the stored design and not
    // the cache.
    SharedObjects.putObject("TalreZo", "OptimizedFields", null);
    assertEquals("true", TalreZoExample.runRequest("isOptimizedField", "xRegion")
        .getLocal("isOptimizedField"));
    assertEquals("false", TalreZoExample.runRequest("isOptimizedField", "xComments")
        .getLocal("isOptimizedField"));
  }

  @Test
  public void refreshResetsTheQueryFlagOfTheActiveIndex() throws Exception {
    SharedObjects.putObject("TalreZo", "Queriesots1", Boolean.TRUE);
    // Forcing a refresh of the dynamicqueries subject runs the registered callback, which resets
    // the flag of the active index to FALSE.
    SubjectManager.forceRefresh("dynamicqueries");
    assertEquals(Boolean.FALSE, SharedObjects.getObject("TalreZo", "Queriesots1"));
  }

  @Test
  public void optimizeIndexEndsIdle() throws Exception {
    TalreZoExample.runRequest("optimizeIndex");
    assertEquals("Idle", status("IndexOptimization"));
    assertEquals("wwIndexOptimizationCompleted", status("IndexOptimizationMessage"));
    // A second run on an idle status is not refused, so it sets no StatusMessage.
    assertEquals(null, TalreZoExample.runRequest("optimizeIndex").getLocal("StatusMessage"));
  }

  @Test
  public void updateOptimizedFieldsSavesTheList() throws Exception {
    // Defaults dDocName and dDocTitle, plus xRegion and dDocName (counted once), minus dDocTitle,
    // give the sorted list dDocName,xRegion.
    TalreZoExample.runRequest("updateOptimizedFields", "addedFields=xRegion,dDocName",
        "deletedFields=dDocTitle");
    DataBinder binder = OracleTextFieldStatusBinderUtils.loadBinder("optimizedfields.hda");
    assertEquals("dDocName,xRegion", binder.getLocal("optimizedFields"));
    assertEquals("1", binder.getLocal("isOptimizedFieldChanged"));
  }

  @Test
  public void fastRebuildRebuildsTheIndex() throws Exception {
    TalreZoExample.runRequest("updateOptimizedFields", "addedFields=xRegion");
    // The fast rebuild runs in background threads; runRequest joins them, so the results below can
    // be read straight away.
    TalreZoExample.runRequest("doFastRebuild");
    assertEquals("csOracleTextIndexCompleted", status("IndexRebuildMessage"));
    assertEquals("Idle", status("IndexRebuild"));
    // After META1 come the zone sections for readers and security group, with hex-coded values
    // behind a z prefix.
    assertEquals(META1 + "<zxReaders>z616c696365</zxReaders><zdSecurityGroup>z5075626c6963"
        + "</zdSecurityGroup>", query(s_ws, "SELECT otsMeta FROM IdcText1 WHERE dID = 1"));
    assertEquals("4.5", query(s_ws, "SELECT xRating FROM IdcText1 WHERE dID = 1"));
    assertEquals("SDATA VARCHAR2", query(s_ws, "SELECT SEC_TYPE || ' ' || SEC_DATATYPE FROM "
        + "CTXSYS.DR$SECTION WHERE SEC_NAME = 'sdxRegion'"));
    // The rebuild creates ten zone sections in the table's section group and leaves three
    // preferences.
    assertEquals("10", query(s_ws, "SELECT COUNT(*) FROM CTXSYS.DR$SECTION WHERE SEC_TYPE = "
        + "'ZONE' AND SEC_SGP_NAME = 'section_group_IdcText1'"));
    assertEquals("3", query(s_ws, "SELECT COUNT(*) FROM CTXSYS.DR$PREFERENCE"));
    // One index and no pending rows remain, because the shadow index was swapped in and the
    // pending rows were synced.
    assertEquals("1 0", query(s_ws, "SELECT COUNT(*) || ' ' || (SELECT COUNT(*) FROM "
        + "CTXSYS.DR$PENDING) FROM CTXSYS.DR$INDEX"));
    IndexerCollectionData design = OracleTextUtils.loadCollectionDesign("ots1", s_ws);
    assertEquals("1", design.m_fieldDesignMap.get("xRegion").get("isOptimized"));
    // The rebuild stores the design with xRegion marked and puts xRegion in the cached
    // OptimizedFields.
    assertEquals(true, SharedObjects.getObject("TalreZo", "OptimizedFields").toString()
        .contains("xRegion"));
  }

  @Test
  public void fastRebuildCopiesAddedFieldsToASeparateIndexDatabase() throws Exception {
    Workspace index = TalreZoExample.startProvider("IndexDatabase", connectionString("index"));
    // DocMeta is emptied in the index database, so the North and 4.5 values checked below must
    // come from the system database.
    index.executeSQL("DELETE FROM DocMeta");
    SharedObjects.putEnvironmentValue("IndexerDatabaseProviderName", "IndexDatabase");
    try {
      TalreZoExample.runRequest("doFastRebuild");
    } finally {
      // Restoring the provider name in finally keeps later tests on SystemDatabase even if the
      // rebuild throws.
      SharedObjects.putEnvironmentValue("IndexerDatabaseProviderName", "SystemDatabase");
    }
    assertEquals("csOracleTextIndexCompleted", status("IndexRebuildMessage"));
    assertEquals("North 4.5", query(index, "SELECT xRegion || ' ' || xRating FROM IdcText1"));
    assertEquals("{ts '2026-01-15 09:30:00.000'}", query(index, "SELECT dInDate FROM IdcText1"));
    // xRegion is not optimized in this test, so otsMeta has no sdxRegion section after the title.
    assertTrue(query(index, "SELECT otsMeta FROM IdcText1 WHERE dID = 1").startsWith(
        "<sddDocName>DOC1</sddDocName><sddDocTitle>ANNUAL REPORT</sddDocTitle>idccontenttrue"));
    // Sections are created only in the index database; the system database's CTXSYS tables stay
    // empty.
    assertEquals("0", query(s_ws, "SELECT COUNT(*) FROM CTXSYS.DR$SECTION"));
  }

  @Test
  public void adminStatusListsTheFields() throws Exception {
    TalreZoExample.runRequest("updateOptimizedFields", "addedFields=xRegion");
    DataBinder binder = TalreZoExample.runRequest("getOracleTextAdminStatus");
    // optimizedFields lists the defaults plus xRegion, while customizableOptFields below leaves
    // out dDocName.
    assertEquals("dDocName,dDocTitle,xRegion", binder.getLocal("optimizedFields"));
    assertEquals(asList("dDocTitle", "dSecurityGroup"), values(binder, "CoreFields", "dName"));
    assertEquals(asList("wwReaders", "wwRegion"), values(binder, "CustomFields", "label"));
    assertEquals(asList("dDocType"), values(binder, "ExtraFields", "dName"));
    assertEquals(asList("dDocTitle", "xRegion"), values(binder, "OptimizedFields", "dName"));
    assertEquals("dDocTitle,xRegion", binder.getLocal("customizableOptFields"));
  }

  @Test
  public void workObjectGetsTheIndexerWorkspace() throws Exception {
    IndexerWorkObject work = new IndexerWorkObject();
    // The config comes from the update indexer settings, with the indexer provider name set to
    // SystemDatabase.
    work.m_config = SearchIndexerUtils.getIndexerConfig(null, "update");
    // assertSame requires the same workspace object, not just one connected to the same database.
    assertSame(s_ws, OracleTextUtils.getWorkspace(work));
  }
}
