/*
 * Runs maintenance work for a full-text index held in a database table, and does nothing unless
 * the configured search indexer engine name matches. init loads the indexer config, the index
 * workspace, the active index, its table name and the current collection design into fields that
 * every other method reads. Optimization and fast rebuild run on background threads that use the
 * same m_idxWorkspace as the request. Each run records its progress as IndexOptimization or
 * IndexRebuild entries in status.hda, and a run is refused while its entry is not Idle unless
 * forceAction is set. The optimized-field list and its change flag live in optimizedfields.hda:
 * updateOptimizedFields writes the list, and a rebuild reads it to rewrite each row's otsMeta
 * before a shadow index is built, synced and exchanged for the live one.
 */
package talrezo.server;

import intradoc.common.ExecutionContext;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.IdcStringBuilder;
import intradoc.common.LocaleResources;
import intradoc.common.LocaleUtils;
import intradoc.common.NumberUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.indexer.IndexerConfig;
import intradoc.provider.Providers;
import intradoc.server.ActiveIndexState;
import intradoc.server.DataUtils;
import intradoc.server.SearchIndexerUtils;
import intradoc.server.SearchLoader;
import intradoc.server.Service;
import intradoc.server.ServiceHandler;
import intradoc.server.SubjectManager;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.PluginFilters;
import intradoc.shared.SecurityUtils;
import intradoc.shared.SharedObjects;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import talrezo.indexer.OracleTextUtils;

/**
 * All instance fields are set in init, and only when the engine name matches; on any other engine
 * they stay null, and the service methods below depend on init having set them.
 */
public class OracleTextIndexerServiceHandler extends ServiceHandler
{
  /** The IndexerConfig config parameter instance */
  IndexerConfig m_config;

  /** The OracleText workspace used. This may or may not be the same as
   * m_workspace.
   */
  Workspace m_idxWorkspace;

  /** The index table name. */
  String m_tableName;

  /** The active index name of the index being used. */
  String m_activeIndex;

  /** The columns being deleted in the collection. */
  String[] m_deletedColumns;

  /** The collection definition retrieved from the system */
  IndexerCollectionData m_collectionDef;

  /** Execution Context for localization of the LocaleResources object **/
  ExecutionContext m_context;

  protected static final int SDATA = 0;
  protected static final int TEXT = 1;

  /**
   * The order matters: m_config must exist before the workspace and table name are derived from
   * it, and the active index name must be read before it is turned into a table name.
   */
  public void init(Service service)
    throws ServiceException, DataException
  {
    super.init(service);
    String indexEngineName = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
    if ((indexEngineName == null) ||
        !indexEngineName.equalsIgnoreCase("TalreZo"))
    {
       // Leaving here means the handler keeps no indexer state, so only the inherited behaviour
       // and cleanup stay usable.
       return;
    }

    // The "update" indexer config supplies the batch size, parallel degree, drilldown and sdata
    // settings read by the rebuild code.
    m_config = SearchIndexerUtils.getIndexerConfig(null, "update");
    m_idxWorkspace = OracleTextUtils.getWorkspace(m_config);
    m_activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");

    // The table name of the active index
    m_tableName = OracleTextUtils.getTableName(m_activeIndex, m_config);

    // Get the collection definition
    m_collectionDef = SearchLoader.retrieveIndexDesign("TALREZO");
    // This context is used for every LocaleResources lookup and section creation made by this
    // handler.
    m_context = new ExecutionContextAdaptor();
  }

  /**
   * Starts at most one optimization thread per call and returns right away; the thread later
   * reports its own outcome through the IndexOptimization status entry.
   */
  public void optimizeIndex() throws ServiceException, DataException
  {
    DataBinder binder = OracleTextFieldStatusBinderUtils.loadBinder("status.hda");
    try
    {
      // forceAction in the request skips the status check, so a new thread can start even while
      // the stored status says another run is active.
      boolean doAction = DataUtils.getBoolean(m_binder, "forceAction", false);
      if (!doAction)
      {
        // A missing status counts the same as Idle, so the first optimization on a new install is
        // allowed.
        String status = binder.getLocal("IndexOptimization");
        if ((status == null) || status.equalsIgnoreCase("Idle"))
        {
          doAction = true;
        }
        else
        {
          // Only the message key is returned to the caller; no thread is created in this branch.
          m_binder.putLocal("StatusMessage", "csIndexOptimizationInAction");
        }
      }
      if (!doAction)
      {
        return;
      }

      // The thread shares m_idxWorkspace with the request. It writes indexName and parallelDegree
      // into a binder of its own as the parameters for the callable.
      Thread t = new Thread("OracleText Optimization")
      {
        // The callable may run far longer than a normal request, so the workspace timeout is set
        // to zero for the run and restored in the finally block.
        public void run()
        {
          // Disable timeout
          int timeout = m_idxWorkspace.getThreadTimeout();
          m_idxWorkspace.setThreadTimeout(0);

          try
          {
            DataBinder params = new DataBinder();
            // The active index is read again when the thread runs instead of using m_activeIndex,
            // so the thread optimizes whichever index is active at that moment.
            String indexName = ActiveIndexState.getActiveProperty("ActiveIndex");
            indexName = OracleTextUtils.getFullTextIndexName(indexName,
                m_config, m_idxWorkspace);
            params.putLocal("indexName", indexName);

            // When the environment value is absent, parallelDegree is not put into params and the
            // trace line prints null for it.
            String parallels = SharedObjects.getEnvironmentValue("OracleTextIndexingParallelDegree");
            if (parallels != null)
            {
              params.putLocal("parallelDegree", parallels);
            }

            Report.trace("indexer", "Starting index optimization on '" + indexName + "' " +
                "with parallel degree of " + parallels + ".", null);
            // Call the optimize procedure on the index
            m_idxWorkspace.executeCallable("CoracleTextOptimizeIndex", params);
            Report.trace("indexer", "End index optimization", null);
            // Both success and failure end with status Idle, the failure carrying the exception
            // message, so a failed run does not block the next request.
            OracleTextFieldStatusBinderUtils.updateStatus("IndexOptimization", "Idle",
                    "wwIndexOptimizationCompleted", "", "");
          }
          catch (Exception e)
          {
            // A failure to write the Idle status is swallowed below, so the stored status can stay
            // at Started after an error.
            Report.warning("indexer", null, e);
            try
            {
              OracleTextFieldStatusBinderUtils.updateStatus("IndexOptimization", "Idle",
                                                 e.getMessage(), "", "");
            }
            catch (Exception ignore)
            {
            }
          }
          finally
          {
            // Return the timeout to the default.
            m_idxWorkspace.setThreadTimeout(timeout);
            // Releases the workspace connection taken by this background thread, separate from the
            // request's connection released in cleanup.
            m_idxWorkspace.releaseConnection();
          }
        }
      };
      // Started is written before the thread starts, so the thread's Idle always comes after it.
      OracleTextFieldStatusBinderUtils.updateStatus("IndexOptimization", "Started",
                                         "wwIndexOptimizationStarted", "", "");
      // The thread is started only after the Started status is written, so the Idle written by the
      // thread always comes second.
      t.start();
    }
    catch (Exception e)
    {
      // This path covers failures before the thread starts; an exception from the updateStatus
      // call here leaves the method itself.
      Report.warning("indexer", null, e);
      OracleTextFieldStatusBinderUtils.updateStatus("IndexOptimization", "Idle", e.getMessage(), "", "");
    }
  }

  /**
   * It checks if the fields selected for optmization is changed.
   * If the current fields is changed, regenerate the optimized fields binder.
   */
  public void updateOptimizedFields() throws ServiceException, DataException
  {
    // Both request values are comma-separated field names; if neither is present, the stored list
    // is left untouched.
    String addedFieldsStr = m_binder.getLocal("addedFields");
    String deletedFieldsStr = m_binder.getLocal("deletedFields");
    if ((addedFieldsStr == null) && (deletedFieldsStr == null))
    {
      return;
    }

    // The time is taken before the stored list is read and is passed along with the new list when
    // it is saved.
    Date readTime = Calendar.getInstance().getTime();

    // The stored optimized list is loaded, or TextSdataFields when none is stored, and this list
    // is edited in place.
    List fields = getOptimizedFields();
    List<String> addedFields = StringUtils.parseArray(addedFieldsStr, ',', ',');
    List<String> deletedFields = StringUtils.parseArray(deletedFieldsStr, ',', ',');

    boolean isChanged = false;
    // Worked example: stored [a,b], deleted "b,c", added "a,d" gives: b removed, c not present and
    // ignored, a already present and skipped, d appended, so "a,d" is saved.
    for (String deletedField : deletedFields)
    {
      if (fields.contains(deletedField))
      {
        fields.remove(deletedField);
        // If there is any deletion, we should regenerate the status
        if (!isChanged)
        {
          isChanged = true;
        }
      }
    }

    // Duplicates are never added, so an add request for a field that is already listed makes no
    // change.
    for (String addedField : addedFields)
    {
      if (fields.contains(addedField))
      {
        continue;
      }
      if (!isChanged)
      {
        isChanged = true;
      }
      fields.add(addedField);
    }

    // The list is written back only when something actually changed, so a request that repeats the
    // current state does not rewrite the file.
    if (isChanged)
    {
      String optimizedFields = StringUtils.createString(fields,',',',');
      OracleTextFieldStatusBinderUtils.updateOptimizedFields(optimizedFields, true, readTime);
    }
  }

  /**
   * It find out the difference between the current OSFs and previous one
   * and update the index with the OSF value.
   */
  protected void updateIndexWithOptimizedFields(int totalCount, boolean forceAction)
      throws ServiceException, DataException
  {
    // Rewrites the otsMeta column of every row in the index table, in dID order, when the
    // optimized fields, drilldown fields or zoned security fields changed, or when forceAction is
    // true.
    boolean isOptimizedFieldChanged = false;
    try
    {
      DataBinder binder = OracleTextFieldStatusBinderUtils.loadBinder("optimizedfields.hda");
      isOptimizedFieldChanged =
          DataUtils.getBoolean(binder, "isOptimizedFieldChanged", false);
      // The checks stop at the first change, so when the stored flag is already set, the stored
      // DrillDownFields and ZonedSecurityFields values are not refreshed in this run.
      if (!isOptimizedFieldChanged)
      {
        // check the drilldown fields
        isOptimizedFieldChanged = checkAndUpdateAdditionalFields("DrillDownFields", binder);
        if (!isOptimizedFieldChanged)
        {
          // check the zoned security
          isOptimizedFieldChanged = checkAndUpdateAdditionalFields(
            "ZonedSecurityFields", binder);
        }
      }
      // Nothing is rewritten when no change is found and the action is not forced.
      if (!forceAction && !isOptimizedFieldChanged)
      {
        return;
      }

      // Clearing the flag and saving also persists any new drilldown or zoned security value that
      // checkAndUpdateAdditionalFields put into the binder; this happens before any row is
      // rewritten.
      if (isOptimizedFieldChanged)
      {
        // remove the updated flag
        binder.removeLocal("isOptimizedFieldChanged");
        OracleTextFieldStatusBinderUtils.saveBinder("optimizedfields.hda", binder);
      }

      // start updating the index in batches
      String[] columnArr = WorkspaceUtils.getColumnList(m_tableName,
          m_idxWorkspace, new String[] {"otsContent", "otsMeta", "otsCounter"});

      // The joined column list is the SELECT list for each batch, so each row's Properties hold
      // the values buildOtsMeta reads.
      List columnList = StringUtils.convertToList(columnArr);
      String columns = StringUtils.createString(columnList, ',', ',');

      // Paging works by key: each pass selects rows with dID above the last one seen, in ascending
      // order, and -1 starts before every row.
      String did = "-1";
      String batchSizeStr = m_config.getConfigValue("FastRebuildBatchSize");
      // An unset or unparsable FastRebuildBatchSize gives batches of 100 rows.
      int batchSize = NumberUtils.parseInteger(batchSizeStr, 100);
      List<String> textSdataFields = getOptimizedFields();
      String[] drillDownFields = OracleTextUtils.getDrillDownField(m_config);

      String query, updateQuery;
      String updateQueryTemplates = "UPDATE " + m_tableName + " SET otsMeta = '";

      DataResultSet drset;
      int sdataUpdatedCount = 0;
      boolean useOtsMetaValueFilter = m_config.getBoolean("UseIndexingOtsMetaValueFilter", false);
      do
      {
        query = "SELECT " + columns + " FROM " + m_tableName
                  + " WHERE dID > " + did + " ORDER BY dID ASC";
        // The query has no row limit; the batch size is applied by copy, which stops after
        // batchSize rows and marks the copy as aborted.
        ResultSet rset = m_idxWorkspace.createResultSetSQL(query);

        drset = new DataResultSet();
        // Example with batchSize 100 and 250 rows: the passes copy 100, 100 and 50 rows, and the
        // last copy is not aborted, which ends the do-while loop.
        drset.copy(rset, batchSize);

        Properties props;
        for (drset.first(); drset.isRowPresent(); )
        {
          props = drset.getCurrentRowProps();
          // Adds a "z"-prefixed hex-encoded value for each zone security field, so buildOtsMeta
          // can use the readable zones of the row.
          updateZoneFields(props, m_collectionDef.m_securityInfos);

          // rebuild the otsMeta value of the row
          IdcStringBuilder otsMeta = OracleTextUtils.buildOtsMeta(props, textSdataFields,
              drillDownFields, m_collectionDef.m_securityInfos, true,
              m_config.getValue("DefaultNullValue"), m_config.getValue("DefaultTrueValue"),
              m_config.getInteger("MaxSdataCharSize", 249));

          // The filter gets the otsMeta builder through a cached object and can change it in place
          // before it is turned into a string; a filter failure is only traced, and the row is
          // still written.
          if(useOtsMetaValueFilter)
          {
            Object [] objs = new Object[]{otsMeta, m_idxWorkspace, m_config};
            m_service.setCachedObject("OtsMetaValueObjs", objs);
            try
            {
              PluginFilters.filter("IndexingOtsMetaValueFilter", m_workspace,
                  null, m_service);
            }
            catch(Exception ignore)
            {
              Report.trace("indexer", null, ignore);
            }
          }

          // Storing the new value in props keeps the row's properties the same as what is written
          // to the table.
          String otsMetaStr = otsMeta.toString();
          props.put("otsMeta", otsMetaStr);

          // createQuotableString escapes the value for the single-quoted SQL literal; dID goes in
          // unquoted because it is numeric.
          updateQuery = updateQueryTemplates + StringUtils.createQuotableString(otsMetaStr)
                        + "' WHERE dID = " +  props.getProperty("dID");
          m_idxWorkspace.addBatchSQL(updateQuery);

          // The last dID read becomes the lower bound of the next pass, so no row is read twice.
          did = drset.getStringValueByName("dID");
          drset.next();
        }
        // An empty page adds nothing to the batch, so executeBatch is skipped.
        if (drset.getNumRows() > 0)
        {
          m_idxWorkspace.executeBatch();
        }

        // The count adds up across passes and is shown against totalCount, which is -2 when the
        // table count could not be read.
        sdataUpdatedCount += drset.getNumRows();
        OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "UpdateOptimizedFieldValues",
            "csOracleTextOptimizedFieldUpdated", "" + sdataUpdatedCount, "" + totalCount);
      } while(drset.isCopyAborted());
    }
    catch (DataException e)
    {
      // Only DataException is wrapped with the table name; a ServiceException from the status
      // updates leaves the method as is.
      String msg = LocaleUtils.encodeMessage(
          "csOracleTextUnableToUpdateDataForTextSdataFields", null,
          m_tableName);
      throw new ServiceException(msg, e);
    }
  }

  /**
   * This fills in the value of the zoned fields into
   * the properties.
   *
   * @param props The properties to use for the transport.
   * @param zoneFields The Hastable of zoned fields to encode.
   */
  protected void updateZoneFields(Properties props, Hashtable zoneFields)
  {
    // Each key of zoneFields names a property holding a comma list with '^' as escape; the encoded
    // result is stored under "z" plus that name.
    String name;
    String val = null;
    Vector entityList;
    int size;

    // Fields absent from props are skipped, so no "z" entry is added for them.
    for (Enumeration en = zoneFields.keys(); en.hasMoreElements(); )
    {
      name = (String)en.nextElement();
      if ((val = (String)props.get(name)) == null)
      {
        continue;
      }

      // Each entry is one security item, which may carry privilege flags in parentheses.
      entityList = StringUtils.parseArray(val, ',', '^');
      size = entityList.size();

      IdcStringBuilder buff = new IdcStringBuilder();
      String str;
      for (int i = 0; i < size; ++i )
      {
        String attribStr = (String) entityList.elementAt(i);
        // Entries with no parenthesis have no privilege flags and are always kept.
        if (attribStr.indexOf('(') >= 0) // entry carries privilege flags
        {
          String[] attribs = SecurityUtils.parseSecurityFlags(attribStr, "");
          // The privilege part is parsed as an integer (0 if unparsable), and the entry is kept
          // only when bit 1 is set: 3 & 1 = 1 keeps it, 2 & 1 = 0 drops it.
          int priv = NumberUtils.parseInteger(attribs[1], 0);
          // keep the entry only when the read bit is set
          if (( priv & 1) > 0)
          {
            attribStr = attribs[0];
          }
          else
          {
            attribStr = null;
          }
        }

        if (attribStr != null)
        {
          if (buff.length() > 0)
          {
            buff.append(" ");
          }
          // Each kept entry becomes "z" plus its hex-encoded name, and entries are separated by
          // single spaces.
          buff.append("z");
          try
          {
            SearchLoader.encodeToHexString(attribStr, buff);
          }
          catch (UnsupportedEncodingException ignore)
          {
          }
        }
      }

      str = buff.toString();

      // When no entry survives, the marker idcnull is stored instead of an empty string.
      if ( str.length() == 0 )
      {
        str = "idcnull";
      }
      props.put("z" + name, str);
    }
  }

  /**
   * It compares the old list of fields with the new one. If they are changed,
   * it will change the information in the binder and return true.
   * @param key The name of the field to check and update
   * @param binder the binder contains the information.
   * @return the flag if the additional field is updated.
   */
  public boolean checkAndUpdateAdditionalFields(String key, DataBinder binder)
  {
    // Compares the environment value for key with the one stored in binder, ignoring case, and
    // updates the binder when they differ; the caller must save the binder.
    boolean isChanged = false;
    String newFields = SharedObjects.getEnvironmentValue(key);
    String oldFields = binder.getAllowMissing(key);

    // The first two clauses catch a value on one side only; when both are null, the reference test
    // in the third clause is false and equalsIgnoreCase is never called on null. "a,b" against
    // "A,B" counts as unchanged.
    if (((oldFields == null) && (newFields != null)) ||
        ((oldFields != null) && (newFields == null)) ||
        ((oldFields != newFields) && !oldFields.equalsIgnoreCase(newFields)))
    {
      isChanged = true;
      if (newFields != null)
      {
        binder.putLocal(key, newFields);
      }
      else
      {
        binder.removeLocal(key);
      }
    }

    return isChanged;
  }

  /**
   * Refuses to run when IndexRebuild is not Idle unless forceAction is set; otherwise writes
   * Starting and runs the whole rebuild on a background thread.
   */
  public void doFastRebuild()
    throws ServiceException, DataException
  {
    final DataBinder statusBinder = OracleTextFieldStatusBinderUtils.loadBinder("status.hda");
    // doAction is final because the thread uses it, and it is passed to
    // updateIndexWithOptimizedFields as the force flag.
    final boolean doAction = DataUtils.getBoolean(m_binder, "forceAction", false);
    if (!doAction)
    {
      String status = statusBinder.getLocal("IndexRebuild");
      if ((status != null) && !status.equalsIgnoreCase("Idle"))
      {
        m_binder.putLocal("StatusMessage", "csOracleTextRebuildInAction");
        return;
      }
    }

    // Starting is written before the thread starts, so a second request that arrives at once sees
    // a status other than Idle.
    OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "Starting",
                                       "csOracleTextStartingRebuild", "", "");
    Thread t = new Thread("Text Fast Rebuild")
    {
      // Any failure sets IndexRebuild back to Idle with the error message, and the finally block
      // releases the provider connections held by this thread.
      public void run()
      {
        try
        {
          // doRebuild writes Idle with the completion message itself, and only on success.
          doRebuild();
        }
        catch (Exception e)
        {
          try
          {
            OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "Idle",
                                               e.getMessage(), "", "");
          }
          catch(Exception err)
          {
            Report.error("OracleTextFastRebuild", null, err);
          }
        }
        finally
        {
          Providers.releaseConnections();
        }
      }

      // Steps: add new columns and fill them, rewrite otsMeta, build a shadow index, sync it until
      // no documents are pending, exchange it for the live index, then save the design and refresh
      // caches.
      public void doRebuild()
        throws ServiceException, DataException
      {
        // The table name is recomputed from m_activeIndex, which init set, so the thread works on
        // the index that was active when the handler was created.
        String tableName = OracleTextUtils.getTableName(m_activeIndex, m_config);

        // Name of the index to rebuild
        String indexName = OracleTextUtils.getIndexName(tableName, "",
            m_idxWorkspace).toUpperCase();

        // Here the parallel degree comes from the indexer config, while the optimization thread
        // reads it from the environment.
        String parallels = m_config.getConfigValue("OracleTextIndexingParallelDegree");

        // Disable timeout
        int timeout = m_idxWorkspace.getThreadTimeout();
        m_idxWorkspace.setThreadTimeout(0);

        // A field whose definition changed appears in both lists, because compareMaps puts changed
        // keys into both the added and the deleted maps.
        ArrayList<String> deletedColumns = new ArrayList<String>();
        ArrayList addedColumns = new ArrayList();

        // Load the previous collection design if available
        IndexerCollectionData oldDef = OracleTextUtils.loadCollectionDesign(m_activeIndex, m_idxWorkspace);
        // Compare the two collection design
        Map[] diffs = compareMaps(oldDef.m_fieldInfos, m_collectionDef.m_fieldInfos);
        // Only the keys of the deleted map are used; its values are not read.
        if (diffs[1] != null)
        {
          for (Object obj : diffs[1].keySet())
          {
            deletedColumns.add((String)obj);
          }
        }
        if (diffs[0] != null)
        {
          for (Object obj : diffs[0].entrySet())
          {
            FieldInfo fi = (FieldInfo)((Map.Entry)obj).getValue();
            addedColumns.add(fi);
          }
        }

        // When the design is unchanged, no column work is done and the rebuild goes on to the
        // otsMeta and shadow index steps.
        boolean needAdd = (addedColumns.size() > 0);
        boolean needDelete = (deletedColumns.size() > 0);

        if (needAdd || needDelete)
        {
          FieldInfo[] fis = new FieldInfo[addedColumns.size()];
          addedColumns.toArray(fis);

          // The deleted column names are kept on the handler in m_deletedColumns.
          m_deletedColumns = new String[deletedColumns.size()];
          deletedColumns.toArray(m_deletedColumns);

          try
          {
            // Add the new columns if necessary
            if (needAdd)
            {
              Report.trace("indexer", "Adding " + fis.length + " new fields to the collection", null);
              OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "Adding Field",
                  "csOracleTextAddingNewFields", "" + fis.length, "");
              // Adds the new columns to the index table and records them in the column map that
              // the index code reads.
              m_idxWorkspace.alterTable(tableName, fis, null, new String[] {"dDocName"});

              OracleTextUtils.updateColumnMap(m_idxWorkspace, fis);
              // When the index table shares the document workspace, one UPDATE with subqueries
              // fills the columns; otherwise the values are read from m_workspace and written in
              // batches to m_idxWorkspace.
              if (m_workspace == m_idxWorkspace)
              {
                String query = constructUpdateQuery(tableName, fis, m_collectionDef);
                if (query != null)
                {
                  OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild",
                                                   "Adding Field Values",
                                                   "csOracleTextUpdatingValues",
                                                   "", "");
                  m_idxWorkspace.executeSQL(query);
                }
              }
              else
              {
                // copy the values of the added fields across workspaces
                updateAddedFieldValues(tableName, fis, m_collectionDef);
              }
            }
          }
          catch (DataException e)
          {
            String msg = LocaleUtils.encodeMessage(
                "csUnableToModifyTextCollectionTable", null,
                tableName);
            throw new ServiceException(msg, e);
          }
        }

        // -2 marks a row count that could not be read; it is still shown as the total in progress
        // reports.
        int totalCount = -2;
        try
        {
          totalCount = WorkspaceUtils.getRowCount(tableName, null, m_idxWorkspace);
        }
        catch (DataException ignore)
        {
          Report.debug("indexer", "Error retrieving totalCount for " + tableName, ignore);
        }

        // Refresh the otsMeta values when the optimized fields changed or on force.
        updateIndexWithOptimizedFields(totalCount, doAction);

        try
        {
          // Create the basic binder and preference being used to create the final index.
          DataBinder binder = new DataBinder();
          // The preference and the section group are created against this table, and their names
          // are written into binder for the callables below.
          OracleTextUtils.createPreference(tableName, m_config, m_idxWorkspace, m_workspace,
              m_collectionDef, binder);

          String sectionGroupName = OracleTextUtils.createSections(tableName,
                                            m_idxWorkspace, m_config, m_collectionDef,
                                            m_context, binder);
          // These values are set on the shared m_config before getScriptValue evaluates
          // OracleTextFullTextParameters, and they stay set on m_config after the rebuild.
          m_config.setValue("OracleTextSectionGroup", sectionGroupName);

          m_config.setValue("OracleTextSyncOption", "manual");
          m_config.setValue("OracleTextAdditionalFullTextParameters", "NOPOPULATE");

          String params = m_config.getScriptValue("OracleTextFullTextParameters");

          binder.putLocal("indexName", indexName);
          // The "Replace " prefix is put in front of whatever parameters the script produced.
          binder.putLocal("indexParameters", "Replace " + params);
          if (parallels != null)
          {
            binder.putLocal("indexRebuildParallelDegree", parallels);
          }

          // Drop any leftover shadow index first.
          try
          {
            // Dropping a shadow index that does not exist fails, so errors are ignored and traced
            // only in verbose mode.
            m_idxWorkspace.executeCallable("CoracleTextDropShadowIndex", binder);
          }
          catch (Exception ignore)
          {
            if (SystemUtils.m_verbose)
            {
              Report.debug("indexer", null, ignore);
            }
          }

          // The shadow index is created against the same table under the parameters in binder,
          // while the live index stays in use.
          OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "Creating Shadow Index",
              "csOracleTextCreatingShadowIndex", "", "");
          m_idxWorkspace.executeCallable("CoracleTextCreateShadowIndex", binder);

          OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "PopulatingPendingJob",
              "csOracleTextPopulatingPendingJob", "", "");

          // The internal index id of the live index gives the shadow index name.
          ResultSet rset = m_idxWorkspace.createResultSet("QoracleTextInternalIndexInfo", binder);
          String ctxid = ResultSetUtils.getValue(rset, "idx_id");
          String shadowIndexName = "RIO$" + ctxid;

          // CoracleTextPopulatePending reads this name to queue the table's documents for the
          // shadow index.
          binder.putLocal("shadowIndexName", shadowIndexName);
          // Populate a synching job list
          m_idxWorkspace.executeCallable("CoracleTextPopulatePending", binder);

          // Execute the pending job
          binder.putLocal("indexName", shadowIndexName);
          // The index id is used in syncing the index
          rset = m_idxWorkspace.createResultSet("QoracleTextInternalIndexInfo", binder);
          // With indexName now the shadow index, the id found is the shadow's, and it is used as
          // idxID by the pending-document query and the sync callable.
          ctxid = ResultSetUtils.getValue(rset, "idx_id");
          binder.putLocal("idxID", ctxid);

          OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "Indexing",
              "csOracleTextIndexSync", "0", "" + totalCount);
          // Each pass syncs, then counts the pending rows for this id; progress is totalCount
          // minus pending, so 1000 rows with 300 pending show 700. A failed count leaves pending
          // at -1, which shows totalCount + 1.
          while (!checkSyncStatus(binder))
          {
            m_idxWorkspace.executeCallable("CoracleTextSyncIndex", binder);
            int pendingCount = -1;
            try
            {
              pendingCount = WorkspaceUtils.getRowCount("CTXSYS.DR$PENDING", "PND_CID = '" + ctxid + "'", m_idxWorkspace);
            }
            catch (DataException ignore)
            {
              Report.debug("indexer", "Error retrieving totalCount for CTXSYS.DR$PENDING", ignore);
            }
            OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "Indexing",
                        "csOracleTextIndexSync", "" + (totalCount - pendingCount), "" + totalCount);
          }

          // The live index name is restored so the exchange swaps the shadow into it.
          binder.putLocal("indexName", indexName);
          // Swap the shadow index in for the current index
          m_idxWorkspace.executeCallable("CoracleTextExchangeShadowIndex", binder);

          // Update the collection definition persisted in the DB.
          OracleTextUtils.storeCollectionDesign(m_activeIndex, m_collectionDef, m_idxWorkspace);
          // Update the current OSF cache
          OracleTextUtils.loadCurrentOptimizedField(null);
          // Force all connected subjects to refresh
          subjectNotification();
        }
        catch (Exception e)
        {
          // Any failure in the index steps is wrapped in one message; the run's catch then sets
          // the status to Idle with that message, and the completion status below is skipped.
          String msg = LocaleUtils.encodeMessage("csOracleTextUnableRebuildIndex", null);
          throw new ServiceException(msg, e);
        }
        finally
        {
          // The timeout is restored on every path, including failure.
          m_idxWorkspace.setThreadTimeout(timeout);
        }
        OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "Idle", "csOracleTextIndexCompleted",
                                           "", "");
      }

      // Forces these subjects to refresh so that clients reload data affected by the new index and
      // fields.
      public void subjectNotification()
      {
        SubjectManager.forceRefresh("searchapi");
        SubjectManager.forceRefresh("dynamicqueries");
        SubjectManager.forceRefresh("metadata");
      }
    };
    t.start();
  }

  /**
   * This updates the new added field value using jdbc batch update. It first
   * retrieves the resultset with metadata value on selected fields, and fill in
   * those parameter values into the prepared SQL.
   *
   * @param tableName The table name being used
   * @param fis new added fields
   * @param collDef the collection definition
   *
   * @throws DataException
   * @throws ServiceException
   */
  public void updateAddedFieldValues(String tableName, FieldInfo[] fis,
                                     IndexerCollectionData collDef)
    throws DataException, ServiceException
  {
    // Count the rows to be updated
    int total = WorkspaceUtils.getRowCount(tableName, "dID > 0", m_idxWorkspace);
    // latestID is the lower dID bound for the next batch, and 0 means no batch has been read yet.
    int latestID = 0;

    // Build an prepared UPDATE statement throught the JDBC batching method.
    IdcStringBuilder updateQuery = new IdcStringBuilder();
    // Example for fields xA and xB: UPDATE T SET xA = ?,xB = ? WHERE dID = ? with the parameter
    // list "xA type", "xB type", "dID int" on separate lines.
    updateQuery.append("UPDATE ");
    updateQuery.append(tableName);
    updateQuery.append(" SET ");

    // The matching SELECT reads the same columns plus dID from DocMeta for a list of ids added
    // later.
    IdcStringBuilder queryTemplate = new IdcStringBuilder();
    queryTemplate.append("SELECT ");

    IdcStringBuilder fields = new IdcStringBuilder();

    // hasAdded puts commas and newlines only between entries, not before the first one.
    boolean hasAdded = false;
    for (FieldInfo finfo : fis)
    {
      if (hasAdded)
      {
        queryTemplate.append(',');
        updateQuery.append(',');
        fields.append('\n');
      }
      else
      {
        hasAdded = true;
      }
      queryTemplate.append(finfo.m_name);
      updateQuery.append(finfo.m_name).append(" = ?");

      fields.append(finfo.m_name).append(' ');
      fields.append(OracleTextUtils.getFieldTypeName(finfo));
    }

    if (hasAdded)
    {
      queryTemplate.append(", dID");
      fields.append('\n');
    }

    // The IN list is left open here; each batch adds its ids and the closing parenthesis.
    queryTemplate.append(" FROM DocMeta WHERE dID IN (");
    updateQuery.append(" WHERE dID = ?");
    fields.append("dID int");

    // The parameter names match the selected column names, so each addBatch takes its values from
    // the current row of the bound result set.
    String queryName = "UvaluesInAddedFields";

    Report.trace("indexer", "Defining UvaluesInAddedFields query, queryName: "
        + queryName + "; query: " + updateQuery.toString() + "\n fields:"
        + fields.toString(), null);
    // First register the query for the batchupdate.
    DataResultSet drset = new DataResultSet(new String[] {
        "name", "queryStr", "parameters"});
    Vector row = new Vector();
    row.add(queryName);
    row.add(updateQuery.toString());
    row.add(fields.toString());
    drset.addRow(row);
    // The UPDATE is registered as a named query on the index workspace, so addBatch can refer to
    // it by queryName.
    m_idxWorkspace.addQueryDefs(drset);

    boolean hasMore = true;
    String query;
    int counter = 0;
    int lastChecked = 0;
    while (hasMore)
    {
      IdcStringBuilder ids = new IdcStringBuilder();
      // Up to 200 ids are taken after latestID; an unchanged return value means no rows remain,
      // which ends the loop.
      int newID = getNextBatchIds(ids, tableName, latestID, 200);
      if (newID == latestID)
      {
        hasMore = false;
        continue;
      }

      // The count is rechecked only once counter has moved more than total past the last check.
      // With total 1000, the check first runs at counter 1200, and total is raised when rows were
      // added meanwhile.
      if ((counter - lastChecked) > total)
      {
        int left = WorkspaceUtils.getRowCount(tableName, "dID > " + latestID, m_idxWorkspace);
        if ((counter + left) > total)
        {
          total = counter + left;
        }
        OracleTextFieldStatusBinderUtils.updateStatus("IndexRebuild", "Updating Values",
              "csOracleTextIndexSync", "" + counter, "" + total);
        lastChecked = counter;
      }
      // Moving the bound forward before reading keeps the next batch after the last id of this
      // one.
      latestID = newID;
      query = queryTemplate.toString() + ids.toString() + ")";
      // Values come from DocMeta in the document workspace and are written through the index
      // workspace.
      ResultSet rset = m_workspace.createResultSetSQL(query);
      updateValuesWithResultSet(queryName, rset);
      // counter goes up by the batch size even when the last batch is shorter, so it can exceed
      // the real number of rows.
      counter += 200;
    }
  }

  /**
   * Adds one batched execution of queryName per row, starting from the row where rset is
   * positioned, then sends them all in one executeBatch.
   */
  public void updateValuesWithResultSet(String queryName, ResultSet rset)
    throws DataException
  {
    // The result set bound into the binder supplies the parameter values of the named query for
    // the current row.
    DataBinder binder = new DataBinder();
    binder.addResultSet("existingData", rset);

    // Iterate through each item and add them to the batch
    while (rset.isRowPresent())
    {
      // Each call reads the current row, so the cursor must move only after the row is added.
      m_idxWorkspace.addBatch(queryName, binder);
      rset.next();
    }
    // fire the batch query.
    m_idxWorkspace.executeBatch();
  }

  /**
   * Appends up to maxRow ascending dIDs above latestID to ids as a comma list and returns the last
   * one appended. Example: latestID 0, rows 5,7,9, maxRow 2 gives "5,7" and returns 7; with no
   * rows it returns latestID unchanged.
   */
  public int getNextBatchIds(IdcStringBuilder ids, String tableName, int latestID, int maxRow)
    throws DataException
  {
    // Sort the ID that is used in this batch
    String query = "SELECT dID FROM " + tableName + " WHERE dID > " + latestID + " ORDER BY dID ASC";
    ResultSet rset = m_idxWorkspace.createResultSetSQL(query);
    rset.first();
    int rowCount = 0;
    // The full remaining result is selected, and only the first maxRow rows are read from it.
    while (rset.isRowPresent() && (rowCount < maxRow))
    {
      if (rowCount > 0)
      {
        ids.append(',');
      }
      latestID = Integer.parseInt(rset.getStringValue(0));
      ids.append(latestID);
      ++rowCount;
      rset.next();
    }
    return latestID;
  }

  /**
   * Returns an array of three maps in which slot 0 holds keys that are new or changed, mapped to
   * their new values, and slot 1 holds keys that were removed or changed. A slot stays null when
   * it gets nothing.
   */
  public HashMap[] compareMaps(Map oldMap, Map newMap)
  {
    HashMap[] diffs = new HashMap[3];
    int added = 0;
    int deleted = 1;

    // Example: old {a:1,b:2}, new {a:1,b:3,c:4} gives slot 0 {b:3,c:4} and slot 1 {b:3}; a key
    // present only in old would go to slot 1 with a null value.
    for (Object key : oldMap.keySet())
    {
      Object value = newMap.get(key);
      Object oldValue = oldMap.get(key);
      if (value == null)
      {
        if (oldValue != null)
        {
          if (diffs[deleted] == null)
          {
            diffs[deleted] = new HashMap();
          }
          diffs[deleted].put(key, value);
        }
        continue;
      }

      // Equal values count as unchanged; a null old value with a non-null new value counts as
      // changed.
      if (oldValue != null && value.equals(oldValue))
      {
        continue;
      }
      if (diffs[added] == null)
      {
        diffs[added] = new HashMap();
      }
      if (diffs[deleted] == null)
      {
        diffs[deleted] = new HashMap();
      }

      // The value stored for a changed key is the new one, so the deleted map is only useful for
      // its keys.
      diffs[deleted].put(key, value);
      diffs[added].put(key, newMap.get(key));
    }

    // The second pass finds keys that exist only in the new map.
    for (Object key : newMap.keySet())
    {
      if (!oldMap.containsKey(key))
      {
        if (diffs[added] == null)
        {
          diffs[added] = new HashMap();
        }
        diffs[added].put(key, newMap.get(key));
      }
    }

    return diffs;
  }

  /**
   * Builds one UPDATE that fills each new column from its base table (DocMeta unless baseTable is
   * set) by matching dID. Returns null when fInfos is empty. A field with no entry in
   * m_fieldDesignMap takes DocMeta.
   */
  public String constructUpdateQuery(String tableName, FieldInfo[] fInfos,
      IndexerCollectionData def)
  {
    // Example: table T with field xA and no baseTable gives UPDATE T SET xA = (SELECT xA FROM
    // DocMeta WHERE T.dID = DocMeta.dID).
    IdcStringBuilder builder = new IdcStringBuilder("UPDATE ");
    builder.append(tableName);
    builder.append(" SET ");

    boolean hasUpdate = false;
    for (int i = 0; i < fInfos.length; ++i)
    {
      // The baseTable property of the field design, when set, replaces DocMeta as the source for
      // that column.
      Properties prop = (Properties)def.m_fieldDesignMap.get(fInfos[i].m_name);
      String baseTable = (prop == null) ? null : prop.getProperty("baseTable");
      if (baseTable == null)
      {
        baseTable = "DocMeta";
      }

      if (hasUpdate)
      {
        builder.append(',');
      }
      builder.append(fInfos[i].m_name).append(" = ");
      builder.append("(SELECT ");
      builder.append(fInfos[i].m_name);
      builder.append(" FROM ").append(baseTable);
      builder.append(" WHERE ").append(tableName).append(".dID = ")
          .append(baseTable).append(".dID)");
      hasUpdate = true;
    }
    if (hasUpdate)
    {
      return builder.toString();
    }
    return null;
  }

  /**
   * Returns the stored optimized field list, or TextSdataFields when none is stored;
   * updateOptimizedFields edits the returned list.
   */
  protected List getOptimizedFields()
    throws ServiceException, DataException
  {
    DataBinder binder = OracleTextFieldStatusBinderUtils.loadBinder("optimizedfields.hda");
    String optimizedFields = binder.getLocal("optimizedFields");
    if (optimizedFields == null)
    {
      // Default values
      optimizedFields = m_config.getConfigValue("TextSdataFields");
    }

    return StringUtils.parseArrayEx(optimizedFields, ',', ',', true);
  }

  /**
   * Returns true when the pending-document query for the idxID in params returns no rows;
   * otherwise it puts maxTime into params for the next sync call and returns false.
   */
  protected boolean checkSyncStatus(DataBinder params)
    throws DataException
  {
    ResultSet rset = m_idxWorkspace.createResultSet("QoracleTextPendingDocIDs", params);
    if (rset.isEmpty())
    {
      return true;
    }

    String batchTimeStr = m_config.getConfigValue("IndexerEngineRebuildBatchTime");
    // An unset or unparsable IndexerEngineRebuildBatchTime gives 15.
    long maxTime = NumberUtils.parseLong(batchTimeStr, 15);
    params.putLocal("maxTime", "" + maxTime);
    return false;
  }

  /*
   * This method loads the status of the index at this current time. The binder is then used to
   * populate the OracleTextAdmin form in the IndexerAdmin page.
   */
  public void getOracleTextAdminStatus()
    throws ServiceException, DataException
  {
    // status.hda and then optimizedfields.hda are merged into the request's local data, and a key
    // present in both takes the later file's value.
    DataBinder binder = OracleTextFieldStatusBinderUtils.loadBinder("status.hda");
    Properties props = m_binder.getLocalData();
    Properties newProps = binder.getLocalData();
    props.putAll(newProps);

    //also load optimized state
    binder = OracleTextFieldStatusBinderUtils.loadBinder("optimizedfields.hda");
    newProps = binder.getLocalData();
    props.putAll(newProps);

    // Hidden fields are left out of both the candidate lists and the customizable optimized list.
    String hiddenFieldsStr = m_config.getConfigValue("NonCustomizableOptimizedFields");
    List<String> hiddenFields = StringUtils.parseArrayEx(hiddenFieldsStr, ',', ',', true);

    String optimizedFieldsStr = binder.getLocal("optimizedFields");
    List<String> optimizedFields = StringUtils.parseArrayEx(optimizedFieldsStr, ',', ',', true);

    String coreFieldsStr = m_config.getConfigValue("CoreSearchableFields");
    List<String> coreFieldsList = StringUtils.parseArrayEx(coreFieldsStr, ',', ',', true);

    // Save the names and labels areas separately
    // - the core fields
    // - the "x" custom fields
    // - the extra special fields
    DataResultSet coreFields = new DataResultSet(new String[]{"dName", "label", "labelKey"});
    DataResultSet customFields = new DataResultSet(new String[]{"dName", "label", "labelKey"});
    DataResultSet specialFields = new DataResultSet(new String[]{"dName", "label", "labelKey"});

    // DocMetaDefinition supplies the type and caption for fields whose names start with "x".
    ResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");

    // A field is a candidate only when it is a string type shorter than 255 and not hidden; each
    // candidate goes into exactly one of core, custom or extra.
    for (Map.Entry<String, FieldInfo> entry : m_collectionDef.m_fieldInfos.entrySet())
    {
      FieldInfo fi = entry.getValue();
      // data type constraint: Field must be Text (TYPE_STRING) and be less than 255
      if (fi.m_type == FieldInfo.TYPE_STRING && fi.m_maxLen < 255 &&
          !hiddenFields.contains(fi.m_name))
      {
        // The default row is the name, the localized string for "ww" plus the name, and that key
        // itself.
        Vector row = new Vector();
        row.add(fi.m_name);
        row.add(LocaleResources.getString("ww" + fi.m_name, m_context));  // captions from ww + OSF key
        row.add("ww" + fi.m_name);
        // Core membership is checked first, so a core field whose name starts with "x" is listed
        // as core.
        if (coreFieldsList.contains(fi.m_name))
        {
          coreFields.addRow(row);
        }
        else if (fi.m_name.startsWith("x"))
        {
          // Custom fields of Memo type are skipped entirely.
          String type = ResultSetUtils.findValue(docMetaDef, "dName", fi.m_name, "dType");
          if (type != null && type.equalsIgnoreCase("Memo"))
          {
            continue;
          }
          // When a caption is defined, it replaces both the label and the label key.
          String caption = ResultSetUtils.findValue(docMetaDef, "dName", fi.m_name, "dCaption");
          if (caption != null)
          {
            row.set(1, LocaleResources.getString(caption, m_context));
            row.set(2, caption);
          }
          customFields.addRow(row);
        }
        else
        {
          specialFields.addRow(row);
        }
      }
    }
    // Result set names used by the admin page: CoreFields, CustomFields and ExtraFields.
    m_binder.addResultSet("CoreFields", coreFields);
    m_binder.addResultSet("CustomFields", customFields);
    m_binder.addResultSet("ExtraFields", specialFields);

    // and lastly save the optimized fields to a building pool of the non-hidden fields
    DataResultSet drset = new DataResultSet(new String[]{"dName", "label", "labelKey"});
    // Each visible optimized field is listed with its name as label and key, in stored order.
    List<String> customizableOptFields = new ArrayList<String>();
    for (String fieldName : optimizedFields)
    {
      if (hiddenFields.contains(fieldName))
      {
        continue;
      }
      Vector row = new Vector();
      row.add(fieldName);
      row.add(fieldName);
      row.add(fieldName);
      drset.addRow(row);
      customizableOptFields.add(fieldName);
    }
    m_binder.addResultSet("OptimizedFields", drset);
    // The customizable names are joined with ',' and escaped with a backslash.
    String customizableOptFieldsStr = StringUtils.createString(
        customizableOptFields, ',', '\\');
    m_binder.putLocal("customizableOptFields", customizableOptFieldsStr);
  }

  /**
   * Releases the index workspace connection when the request ends; the null check covers handlers
   * whose init returned early.
   */
  public void cleanup(boolean isError)
  {
    super.cleanup(isError);
    if (m_idxWorkspace != null)
    {
      this.m_idxWorkspace.releaseConnection();
    }
  }

  /**
   * Returns the same fixed release information string whatever arg is.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 85909 $";
  }
}
