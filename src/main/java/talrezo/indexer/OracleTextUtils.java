package talrezo.indexer;

import intradoc.common.ExecutionContext;
import intradoc.common.IdcStringBuilder;
import intradoc.common.LocaleUtils;
import intradoc.common.Report;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.common.SystemUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.DataResultSet;
import intradoc.data.FieldInfo;
import intradoc.data.MapParameters;
import intradoc.data.QueryUtils;
import intradoc.data.ResultSet;
import intradoc.data.ResultSetUtils;
import intradoc.data.Workspace;
import intradoc.data.WorkspaceUtils;
import intradoc.indexer.IndexerConfig;
import intradoc.indexer.IndexerWorkObject;
import intradoc.provider.Provider;
import intradoc.provider.Providers;
import intradoc.server.ActiveIndexState;
import intradoc.server.SearchIndexerUtils;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.PluginFilters;
import intradoc.shared.SearchFieldInfo;
import intradoc.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class OracleTextUtils
{
  /**
   * Get a workspace associated with the indexer work object.
   *
   * @param data
   * @return
   * @throws ServiceException
   */
  public static Workspace getWorkspace(IndexerWorkObject data) throws ServiceException
  {
    return getWorkspace(data.m_config);
  }
  
  /**
   * Get a workspace associated with the indexer workspace provider name in 
   * the indexer configuration.
   * 
   * @param config the indexer configuration
   * @return a workspace associated with this configuration, or null if the
   *         provider is missing or not ready
   * @throws ServiceException
   */
  public static Workspace getWorkspace(IndexerConfig config) throws ServiceException
  {
    Workspace ws = null;
    String providerName = OracleTextUtils.getWorkspaceProviderName(config);
    if (SystemUtils.m_verbose)
    {
      Report.trace("indexer", "Retrieving indexer workspace: Provider name " + 
        "is '" + providerName + "'", null);
    }
	Provider prov = Providers.getProvider(providerName);
    // The provider must exist and report IsReady. Otherwise null is returned and callers must
    // handle it.
    if (prov != null && prov.checkState("IsReady", false))
    {
      ws = (Workspace)prov.getProvider();
    }
	else
	{
      if (SystemUtils.m_verbose)
      {
        Report.trace("indexer", "Unable to retrieve " + 
          "indexer workspace: Provier is null:(" + (prov==null) + 
          "); is ready:(" + 
          (prov != null && prov.checkState("IsReady", false)) + ")", null);
      }
    }
    return ws;
  }
  
  /**
   * Get the workspace provider name associated with a given indexer work object.
   * The provider name is defined in the indexer configuration of the work object.
   * 
   * @param data the indexer information
   * @return the workspace provider name of the indexer
   * @throws ServiceException
   */
  public static String getWorkspaceProviderName(IndexerWorkObject data) throws ServiceException
  {
      return getWorkspaceProviderName(data.m_config);
  }

  /**
   * Get the workspace provider name from the indexer configuration,
   * falling back to the system database provider.
   * 
   * @param cfg
   */
  public static String getWorkspaceProviderName(IndexerConfig cfg)
  {
    String provName = cfg.getValue("IndexerDatabaseProviderName");
    if (provName == null)
    {
      provName = "SystemDatabase";
    }
    return provName;
  }

  /**
   * retrieve the current optimized field and cache it in the object store
   * for other services to retrieve.
   * 
   * @param activeIndex the collection to retrieve the desing information
   * @return a map that represents the collection design for optimized fields
   *         retrieved from Oracle. null if there is no workspace or no design
   * @throws ServiceException
   */
  public static Map loadCurrentOptimizedField(String activeIndex) 
    throws ServiceException
  {
    IndexerConfig config = null;
    try
    {
      config = SearchIndexerUtils.getIndexerConfig(null, "update");
    }
    catch (DataException e)
    {
      throw new ServiceException(e);
    }
    Workspace ws = OracleTextUtils.getWorkspace(config);
    HashMap map = null;
    if (ws != null)
    {
      if (activeIndex == null)
      {
        activeIndex = ActiveIndexState.getActiveProperty("ActiveIndex");
      }
      IndexerCollectionData data = loadCollectionDesign(activeIndex, ws);
      // When no design is stored, nothing is cached, any earlier OptimizedFields object stays in
      // place, and null is returned.
      if (data.m_fieldDesignMap.size() > 0)
      {
        ArrayList list = getTextSdataFields(data.m_fieldDesignMap, 
          new ArrayList());
        // build map
        map = new HashMap();
        for (Iterator it = list.iterator(); it.hasNext(); )
        {
          String field = (String)it.next();
          // Keys and values are the same, so the map serves only as a set of field names.
          map.put(field, field);
        }
        SharedObjects.putObject("TalreZo", "OptimizedFields", map);
      }
    }
    return map;
  }
  
  /**
   * get the core table name for the given collection id. 
   * 
   * @param collectionID
   * @param config
   * @return the table name
   * @throws ServiceException
   */
  public static String getTableName(String collectionID, IndexerConfig config) 
    throws ServiceException
  {
    //lookup table name
    DataResultSet drset = config.getTable("IndexerTableNames");
    String tableName;
    try
    {
      tableName = ResultSetUtils.findValue(drset, "CollectionID", 
              collectionID, "TableName");
    }
    catch (Exception e)
    {
      throw new ServiceException(LocaleUtils.encodeMessage(
        "csIndexerCanNotFindTableName", null, collectionID), e);
    }
    return tableName;
  }
  
  /**
   * get the full text index name for the given collection id. 
   * 
   * @param id
   * @param config
   * @param ws
   * @return the full text index name
   * @throws ServiceException
   */
  public static String getFullTextIndexName(String id, IndexerConfig config, 
    Workspace ws) throws ServiceException
  {
    String tableName = OracleTextUtils.getTableName(id, config);
    return getIndexName(tableName, "", ws);
  }
  
  /**
   * generate the full text index name. 
   * 
   * @param tableName
   * @param columnName
   * @param ws
   * @return the full text index name
   */
  public static String getIndexName(String tableName, String columnName, 
      Workspace ws)
  {
    // The name is "FT_" plus the table name plus the column name. With the short option on and
    // more than 18 characters, the result is 6 leading characters, 1 to 8 hex digits of
    // String.hashCode, and the last 4 characters, so at most 18. String.hashCode is fixed by the
    // Java spec, so the same input always gives the same name.
    String indexName = "FT_" + tableName + columnName;
    String info = ws.getProperty("useShortIndexName");
    if (StringUtils.convertToBool(info, false) && indexName.length() > 18)
    {
      // The hashed name contains:
      // the first 6 characters of 'FT_' + table name + column name
      // followed by a hex hash string of the whole name
      // and finally followed by the last 4 characters of the name
      String hash = Integer.toHexString(indexName.hashCode());
      indexName = indexName.substring(0, 6) + hash + indexName.substring(indexName.length()-4);
    }
    return indexName;
  }
  
  /**
   * get all optimized text s data fields.
   * 
   * @param designMap property map that stores the field design
   * @param textSdataFields the ArrayList that will be used to store the optimized text fields.
   *   if this parameter is null, a new array list will be created.
   * @return all optimized text sdata fields
   */
  public static ArrayList<String> getTextSdataFields(Map designMap, ArrayList<String> textSdataFields)
  {
    if (textSdataFields == null)
    {
      textSdataFields = new ArrayList<String>();
    }
    Set set = designMap.entrySet();
    String key, value;
    Properties prop;
    Map.Entry entry;
    for (Iterator it = set.iterator(); it.hasNext(); )
    {
      entry = (Map.Entry)it.next();
      prop = (Properties)entry.getValue();
      value = prop.getProperty("isOptimized");
      if (StringUtils.convertToBool(value, false))
      {
        key = (String)entry.getKey();
        // Names already in the list are kept and not added twice, so a caller's list can be merged
        // into.
        if (!textSdataFields.contains(key))
        {
          textSdataFields.add(key);
        }
      }      
    }
    return textSdataFields;
  }  

  /**
   * build Oracle Text meta data by concatenating all s tags to a string.
   *
   * @param props
   * @param textSdataFields
   * @param drillDownFields
   * @param secFields
   * @param upper
   * @param naString
   * @param trueString
   * @return the meta data for a given document
   */
  public static IdcStringBuilder buildOtsMeta(Properties props, 
    List<String> textSdataFields, String[] drillDownFields, Map secFields, 
    boolean upper, String naString, String trueString)
  {
    // Default maximum length of one escaped sdata value.
    int limit = 249;
    return buildOtsMeta(props, textSdataFields, drillDownFields, 
      secFields, upper, naString, trueString, limit);
  }

  public static IdcStringBuilder buildOtsMeta(Properties props, 
    List<String> textSdataFields, String[] drillDownFields, Map secFields, 
    boolean upper, String naString, String trueString, int maxSdataSize)
  {
    // Each backslash, newline and colon gains a backslash, so "A:B" becomes "A\:B" and grows by
    // one character for every escaped character.
    String[][] escapeMap = {{"\\","\\\\"},{"\n","\\n"},{":", "\\:"}};
    IdcStringBuilder builder = new IdcStringBuilder();
    for (String textField : textSdataFields)
    {
      //build sections
      String value = props.getProperty(textField);
      // A missing or empty value is written as naString, so every listed field always gets a tag.
      if (value == null || value.length() == 0)
      {
        value = naString;
      }
      if (upper)
      {
        value = value.toUpperCase();
      }
      // The "sd" tag name matches the sdata sections named "sd" plus the field name in
      // retrieveSections.
      builder.append("<sd");
      builder.append(textField);
      builder.append(">");
      String escapedValue = StringUtils
        .escapeCharArray(value.toCharArray(), escapeMap).toString();
      // Escaping can lengthen the value, so the raw value is cut by the overflow and escaped again
      // until it fits. For example, with a limit of 249, a 255-character value that escapes to 260
      // characters is cut to 255 - (260 - 249) = 244 characters and checked again.
      while (escapedValue.length() > maxSdataSize) {
        int size = value.length() - (escapedValue.length() - maxSdataSize);
        if (size > 0) {
          value = value.substring(0, size);
          escapedValue = StringUtils
              .escapeCharArray(value.toCharArray(), escapeMap).toString();
          // check length now
          continue;
        }
        // This is reached only when the computed size is zero or less. The escaped text is then
        // cut to the limit directly and the loop ends.
        escapedValue = escapedValue.substring(0, maxSdataSize);
        break;
      }
      builder.append(escapedValue);
      builder.append("</sd");
      builder.append(textField);
      builder.append(">");
    }
    // trueString is always appended after the sdata tags, even when the field list is empty.
    builder.append(trueString);
    if (drillDownFields != null)
    {
      builder.append("<sdDrillDown>");
      String value;
      boolean isFirst = true;
      for (String field : drillDownFields)
      {
        value = props.getProperty(field);
        if (isFirst)
        {
          isFirst = false;
        }
        else
        {
          builder.append(',');
        }
        builder.append(value);
      }
      builder.append("</sdDrillDown>");
    }
    for (Iterator it = secFields.keySet().iterator(); it.hasNext(); )
    {
      String key = (String)it.next();
      // do not change the character case of security groups
      String value = props.getProperty("z" + key);
      if (value == null || value.trim().length() == 0)
      {
        value = naString;
      }
      builder.append("<z");
      builder.append(key);
      builder.append(">");
      builder.append(value);
      builder.append("</z");
      builder.append(key);
      builder.append(">");
    }      
    return builder;
  }
  
  /**
   * get drilldown field names.
   * 
   * @param config
   * @return drilldown filed names
   */
  public static String[] getDrillDownField(IndexerConfig config)
  {
    String drillDownFields = config.getValue("DrillDownFields");
    return StringUtils.makeStringArrayFromSequenceEx(drillDownFields, ',', '^', 32);
  }
  
  /**
   *  Save a design of a collection to a table in Oracle database.
   *  
   *  @param collectionId - id of the collection design to store in Oracle database
   *  @param data - parameter of type IndexerCollectionData which provides the collection
   *               design object to store
   *  @param workspace - provides the workspace for accessing the database
   *  @throws ServiceException if an error occurs serializing the collection design
   *                           or storing it in the table. 
   */
  public static void storeCollectionDesign(String collectionId,
    IndexerCollectionData data, Workspace workspace) throws ServiceException
  {
    try
    {
      // The config table must exist before the lookup query runs.
      checkOrCreateCollectionConfigTable("SearchCollectionConfig", workspace);
      DataBinder binder = prepareBinderForSerialization(data);
      StringWriter sw = new StringWriter();
      binder.send(sw);
      sw.close();
      binder.putLocal("collectionConfig", sw.toString());
      binder.putLocal("collectionId", collectionId);
      // An existing row for the collection id is updated; otherwise a new row is inserted.
      ResultSet rset =  workspace.createResultSet("QsearchCollectionConfig", binder);
      if (rset.isRowPresent())
      {
        workspace.execute("UsearchCollectionConfig", binder);        
      }
      else
      {
        workspace.execute("IsearchCollectionConfig", binder);        
      }
    }
    catch (Exception e)
    {
      String msg = 
        LocaleUtils.encodeMessage("csOracleTextUnableStoreCollectionDesign",null,collectionId);
      Report.trace("indexer", "Unable to store collection design. ", e);
      throw new ServiceException(msg, e);
    }    
  }
  
  /**
   * Create a DataBinder holding the collection design in a form that can be
   * serialized: the zoned security fields and a field info result set.
   * 
   * @param data - instance of IndexerCollectionData that provides the data and results
   *              sets to serialize
   * @return a DataBinder for serialization
   */
  public static DataBinder prepareBinderForSerialization(IndexerCollectionData data)
  {
    DataBinder binder = data.m_binder.createShallowCopyCloneResultSets();
    IdcStringBuilder builder = new IdcStringBuilder();
    String fieldName;
    Enumeration e = data.m_securityInfos.keys();
    boolean isFirst = true;
    // Security field names are comma-joined, for example "A,B". With no security fields the value
    // is an empty string.
    while (e.hasMoreElements())
    {
      fieldName = (String)e.nextElement();
      if (isFirst)
      {
        isFirst = false;
      }
      else
      {
        builder.append(',');
      }
      builder.append(fieldName);
    }
    String zoneFields = builder.toString();
    binder.putLocal("ZonedSecurityFields", zoneFields);
    //copy the information from the field info and field design map in the 
    // collection design object to the field info result set 
    DataResultSet drset = new DataResultSet(new String[] {"SearchFieldName",
            "SearchFieldType", "FieldAttributes", "IsSortable", 
            "IndexDisabled", "SearchDisabled"});
    Enumeration fieldInfos = data.m_fieldInfos.elements();
    //iterate fields
    FieldInfo fi;
    Properties props;
    String name, value;
    while (fieldInfos.hasMoreElements())
    {
      fi = (FieldInfo)fieldInfos.nextElement();
      //iterate propertie
      props = (Properties)data.m_fieldDesignMap.get(fi.m_name);
      // A field with no entry in the design map is stored with no attributes.
      if (props == null)
      {
        props = new Properties();
      }
      e = props.propertyNames();
      isFirst = true;
      builder = new IdcStringBuilder();
      while (e.hasMoreElements())
      {
      	name = (String)e.nextElement();
      	// A property named fieldAttributes, in any case, is left out of the FieldAttributes
      	// column.
      	if ( name.equalsIgnoreCase("fieldAttributes") )
      	{
      		Report.trace(null, "fieldAttributes appeared in design map", null);
      		continue;
      	}
        value = props.getProperty(name);
        // Names and values are joined as "name:value" lines, so colons inside them are escaped
        // with '^'.
        name = StringUtils.addEscapeChars(name, ':','^');
        value = StringUtils.addEscapeChars(value, ':','^');
        if (isFirst)
        {
          isFirst = false;
        }
        else
        {
          builder.append('\n');
        }
        builder.append(name);
        builder.append(':');
        builder.append(value);
      }
      String tmp = props.getProperty("IsSortable");
      boolean isSortable = StringUtils.convertToBool(tmp, false);
      //add the row
      Vector row = new Vector();
      row.add(fi.m_name);
      String typeName = "Varchar";
      if (fi.m_type == FieldInfo.TYPE_DATE)
      {
        typeName = "Date";
      }
      else if (fi.m_type == FieldInfo.TYPE_INT)
      {
        typeName = "Int";
      }
      else if (fi.m_type == 11)
      {
        typeName = "Decimal";
      }
      row.add(typeName);
      row.add(builder.toString());
      // Written as "true" or "false"; IndexDisabled and SearchDisabled are always left empty.
      row.add("" + isSortable);
      row.add("");
      row.add("");
      drset.addRow(row);
    }
    binder.addResultSet("SearchFieldInfo", drset);
    return binder;
  }
  
  /**
   * creates the config table set for keeping the collection design.
   * 
   * @param table
   * @param ws
   * @throws ServiceException
   */
  public static void checkOrCreateCollectionConfigTable(String table, 
    Workspace ws) throws ServiceException
  {
    // The existence check and DDL always use SearchCollectionConfig. The table argument appears
    // only in the error message.
    boolean cfgTableExists = WorkspaceUtils.doesTableExist(ws, 
      "SearchCollectionConfig", null);

    if (!cfgTableExists)
    {
      try
      {
        // The collection id is the primary key and is limited to 50 characters.
        String query = "CREATE TABLE SearchCollectionConfig "
          + "(dTextCollectionID varchar(50) NOT NULL, dTextCollectionConfig CLOB NULL, "
          + "CONSTRAINT PK_SearchCollectionConfig PRIMARY KEY (dTextCollectionID))";
        ws.executeSQL(query);
      }
      catch (DataException e)
      {
        String msg = LocaleUtils.encodeMessage("csOracleTextUnableCreateConfigTable", null, table);
        throw new ServiceException(msg, e);
      }
    }
  }

  /**
   * convert the FieldInfo enum of the field type to a field type
   * name for Oracle Text.
   * 
   * @param fi
   * @return the field type name
   */
  public static String getFieldTypeName(FieldInfo fi)
  {
    String[] FIELD_NAMES = {"", "Bool", "Char", "Int", "Float", 
      "Date", "Varchar", "Binary", "Memo", "Blob", "Clob", "Decimal"};
    // The array is indexed by the type value, so any type above 11 throws
    // ArrayIndexOutOfBoundsException.
    return FIELD_NAMES[fi.m_type];
  }

  /**
   * create sections and return the section group name, which will be used
   * for DDL and query processing.
   * 
   * @param collectionID
   * @param ws
   * @param config
   * @param def
   * @param ctxt
   * @param data
   * @return section group name
   * @throws DataException 
   * @throws ServiceException
   */
  public static String createSections(String collectionID, Workspace ws, IndexerConfig config, 
      IndexerCollectionData def, ExecutionContext ctxt, DataBinder data) throws DataException, ServiceException
  {
    int SDATA = 0;
    int TEXT  = 1;
    String sectionGroupName = "section_group_" + collectionID;

    // get the list of metadata fields to be made sections
    HashMap[][] sections = retrieveSections(def, config);
    ctxt.setCachedObject("IndexableSections", sections);
    ctxt.setCachedObject("IndexSectionGroupName", sectionGroupName);

    //this filter utilizes the cached objects
    int returnCode = PluginFilters.filter("beforeOracleTextSectionsCreationFilter", ws, null, ctxt);
    
    if (returnCode == -1)
    {
      throw new DataException("csIndexerAbortByOracleTextSectionCreationFilter");
    }
    if (returnCode == 1)
    {
      return (String)ctxt.getCachedObject("IndexSectionGroupName");
    }
    // More than 32 sdata sections are rejected. The count includes date fields, which later become
    // filter-by columns, and the "sd" text fields.
    if (sections[SDATA][0].size() > 32)
    {
      String msg = LocaleUtils.encodeMessage("csOracleTextNumSDataSectionExceedLimits", null,
          "" + sections[SDATA][0].size());
      throw new DataException(msg);
    }
      
    DataBinder binder = new DataBinder();
    binder.putLocal("groupName", sectionGroupName);

    try
    {
      // The drop may fail when the group does not exist yet. That error is only traced in verbose
      // mode, so the add below always starts from a new group.
      ws.executeCallable("CdropSectionGroup", binder);
    }
    catch (Exception e)
    {
      if (SystemUtils.m_verbose)
      {
        SystemUtils.dumpException("indexer", e);
      }
    }

    String groupType = config.getConfigValue("TextSectionGroupType");
    binder.putLocal("groupType", groupType);
    ws.executeCallable("CaddSectionGroup", binder);
    
    IdcStringBuilder filter = new IdcStringBuilder();
    // create sdata sections
    FieldInfo fi;
    for (Object obj : sections[SDATA][0].entrySet())
    {
      fi = (FieldInfo)((Map.Entry)obj).getValue();
      binder.putLocal("sectionName", fi.m_name);
      binder.putLocal("tagName", fi.m_name);
      if (fi.m_type == FieldInfo.TYPE_DATE)
      {
        binder.putLocal("dataType", "DATE");
      }
      else if (fi.m_type == FieldInfo.TYPE_STRING)
      {
        binder.putLocal("dataType", "VARCHAR2");
      }
      else 
      {
        binder.putLocal("dataType", "NUMBER");
      }
      // date fields become filter-by columns instead of sdata sections
      if (fi.m_type == FieldInfo.TYPE_DATE)
      {
        if (filter.length() > 0)
        {
          filter.append(',');
        }
        filter.append(fi.m_name);
      }
      else
      {
        ws.executeCallable("CaddSDATASection", binder);                
      }
    }
    //if there are filters 
    if (filter.length() > 0)
    {
      config.setValue("OracleTextFilterByColumns", " Filter By " + filter.toString());
    }
    // create text zone sections
    for (Object obj : sections[TEXT][0].entrySet())
    {
      fi = (FieldInfo)((Map.Entry)obj).getValue();
      binder.putLocal("sectionName", fi.m_name);
      binder.putLocal("tagName", fi.m_name);
      binder.putLocal("dataType", "VARCHAR2");
      ws.executeCallable("CaddZoneSection", binder);                
    }

    // create zones for security fields. 
    for (String fieldName : def.m_securityInfos.keySet())
    {
      // The "z" prefix must match the security tags written by buildOtsMeta.
      fieldName = "z" + fieldName;
      binder.putLocal("sectionName", fieldName);
      binder.putLocal("tagName", fieldName);
      binder.putLocal("dataType", "VARCHAR2");
      ws.executeCallable("CaddZoneSection", binder);                
    }

    // create section for the primary content
    String fieldName = "IdcContent";
    binder.putLocal("sectionName", fieldName);
    binder.putLocal("tagName", fieldName);
    ws.executeCallable("CaddZoneSection", binder);

    return sectionGroupName;
  }
  
  /**
   * 
   * @param data the collection deisn
   * @param config the indexer configuration
   * @return
   */
  public static HashMap[][] retrieveSections(IndexerCollectionData data, IndexerConfig config)
  {
    boolean isTextSdataInProp = config.getBoolean(
      "IsTextSdataFieldsDefinedInProperty", false);
    Hashtable map = data.m_fieldDesignMap;
    Hashtable info = data.m_fieldInfos;
    HashMap sdataSections = new HashMap();
    HashMap implicitSdata = new HashMap();
    HashMap fieldSections = new HashMap();
    HashMap textSections = new HashMap();
    FieldInfo fi;
    Properties prop;
    //iterate fields to get the full text field
    Enumeration names = info.keys();
    String name;
    while (names.hasMoreElements())
    {
      name = (String)names.nextElement();
      // Fields with an empty name are never made sections.
      if (name.length() == 0)
      {
        continue;
      }
      //get information from the design map
      fi = (FieldInfo)info.get(name);
      prop =  (Properties)map.get(name);
      // Date, int and type 11 fields always become sdata sections, whatever their design
      // properties. All other types become text sections.
      switch (fi.m_type)
      {
      case 11:
      case FieldInfo.TYPE_DATE:
      case FieldInfo.TYPE_INT:
        if (prop != null)
        {
          String isOptimizedStr = prop.getProperty("IsFieldSearchOptimized");
          boolean isOptimized = StringUtils.convertToBool(isOptimizedStr, false);
          if (isOptimized)
          {
            implicitSdata.put(name, fi);
          }
        }
        sdataSections.put(name, fi);
        break;
      default:
        if (prop != null)
        {
          String isFieldSectionStr = prop.getProperty("IsFieldSection");
          boolean isFieldSection = StringUtils.convertToBool(isFieldSectionStr, false);
          if (isFieldSection)
          {
            fieldSections.put(name, fi);
          }
          // HasSdataSection is read only when IsTextSdataFieldsDefinedInProperty is set, and it
          // adds an "sd" copy to the text sections rather than to the sdata ones.
          if (isTextSdataInProp)
          {
            String isTextSdataStr = prop.getProperty("HasSdataSection");
            boolean isTextSdata = StringUtils.convertToBool(isTextSdataStr, false);
            if (isTextSdata)
            {
              String sdName = "sd" + name;
              FieldInfo sdFI = new FieldInfo();
              sdFI.copy(fi);
              sdFI.m_name = sdName;
              textSections.put(sdName, sdFI);
            }
          }
        }
        textSections.put(name, fi);
        break;
      }
    }
    // TextSdataFields must be present in the config, because its length is read directly.
    String textSdatas = config.getValue("TextSdataFields");
    ArrayList textSdataList = (ArrayList)
      StringUtils.appendListFromSequence(new ArrayList(), textSdatas, 0, textSdatas.length(), 
        ',', '^', 32);    
    // Optimized fields from the design are merged into the configured list, and names already
    // present are not added twice.
    getTextSdataFields(data.m_fieldDesignMap, textSdataList);
    FieldInfo sdfi;
    String sdName;
    for (String textField : (List<String>)textSdataList)
    {
      fi = (FieldInfo)info.get(textField);
      if (fi != null)
      {
        sdfi = new FieldInfo();
        sdfi.copy(fi);
        sdName = "sd" + textField;
        sdfi.m_name = sdName;
        sdataSections.put(sdName, sdfi);
      } 
      else
      {
        sdfi = new FieldInfo();
        sdName = "sd" + textField;
        sdfi.m_name = sdName;
        sdataSections.put(sdName, sdfi);
      }
    }

    // Layout: [0][0] holds all sdata sections, [0][1] the optimized date and number fields, [1][0]
    // the text zone sections, and [1][1] the field sections.
    return new HashMap[][] {{sdataSections, implicitSdata}, {textSections, fieldSections}};
  }
  
  /**
   * create preferences
   * @param collectionID
   * @param config the indexer configuration
   * @param ws
   * @param coreWS the collection core workspace
   * @param def the collection design information
   * @param binder the data binder that will be used for the prepared statements
   * @throws DataException 
   */
  public static void createPreference(String collectionID, IndexerConfig config, Workspace ws, Workspace coreWS,
      IndexerCollectionData def, DataBinder binder) throws DataException
  {
    DataResultSet preferences = config.getTable("OracleFullTextPreferenceTable");
    String id, name, type, attributes;
    String key, value;
    int size;
    Vector v, attribs;
    for (preferences.first(); preferences.isRowPresent(); preferences.next())
    {
      id = preferences.getStringValueByName("oftId");
      // Rows without an id, name or type are skipped entirely.
      if  (id.length() == 0)
      {
        continue;
      }
      // The preference id is suffixed with the lower-cased collection id, so "lexer" for
      // collection "COLL1" becomes "lexer_coll1".
      id += "_" + collectionID.toLowerCase();
      name = preferences.getStringValueByName("oftName");
      if  (name.length() == 0)
      {
        continue;
      }
      type = preferences.getStringValueByName("oftType");
      if  (type.length() == 0)
      {
        continue;
      }
      // add preference
      binder.putLocal("preferenceID", id);
      binder.putLocal("preferenceName", name);
      try
      {
        // Drop errors are ignored so that the add below works on first creation.
        ws.executeCallable("CdropTextPreference", binder);        
      }
      catch (Exception e)
      {
        if (SystemUtils.m_verbose)
        {
          SystemUtils.dumpException("indexer", e);
        }
      }
      ws.executeCallable("CaddTextPreference", binder);        
      // add all meta fields as additional searchable fields
      String additionalSearchableFields = getMetaFieldsAsString(config.getValue("MetaFieldsOrderList"), coreWS, def);
      config.setValue("AdditionalSearchableFields", additionalSearchableFields);
      // add preference attributes
      attributes = preferences.getStringValueByName("oftAttributes");
      // Attributes look like "a=1;b=2", with '^' as the escape character. Pairs that do not split
      // into exactly two parts are skipped.
      v = StringUtils.parseArray(attributes, ';', '^');
      size = v.size();
      for (int i = 0; i < size; i++)
      {
        attributes = (String)v.elementAt(i);
        attribs = StringUtils.parseArrayEx(attributes, '=', '^', true);
        if (attribs.size() != 2)
        {
          // skip anything that is not a key=value pair
          continue;
        }
        key = (String)attribs.elementAt(0);
        value = (String)attribs.elementAt(1);
        if (key.length() == 0 && value.length() == 0)
        {
          // skip empty pairs
          continue;
        }
        value = config.parseScriptValue(value);
        binder.putLocal("attribName", key);
        binder.putLocal("attribValue", value);
        ws.executeCallable("CaddTextPrefAttribute", binder);        
      }
      // The id is published under "OracleText" plus the type, so type "Lexer" sets
      // OracleTextLexer.
      config.setValue("OracleText" + type, id);
    }    
  }
  
  /**
   * Get all meta data fields.
   * 
   * @param metaFieldsOrderList
   * @param ws
   * @param def
   * @return the comma separated list of current meta field list.
   */
  public static String getMetaFieldsAsString(String metaFieldsOrderList, Workspace ws, IndexerCollectionData def)
  {
    FieldInfo[] fis = getMetaFields(metaFieldsOrderList, null, ws, def);
    IdcStringBuilder builder = new IdcStringBuilder();

    // Every name is preceded by a comma, so fields A and B give ",A,B", and no fields give an
    // empty string.
    for(int i=0;i < fis.length; i++)
    {
      builder.append(',');
      builder.append(fis[i].m_name);
    }
    return builder.toString();    
  }
  
  /**
   * Get the meta fields of the collection, with the ordered fields first
   * and string field lengths updated from the database.
   *   
   * @param metaFieldsOrderList
   * @param dateFields
   * @param ws
   * @param def
   * @return the field information
   */
  protected static FieldInfo[] getMetaFields(String metaFieldsOrderList, 
    ArrayList dateFields, Workspace ws, IndexerCollectionData def)
  {
    List<String> metaFieldOrders = StringUtils.makeListFromSequence(
      metaFieldsOrderList, ',', ',', 0);
    Set set = def.m_fieldInfos.entrySet();
    String fieldName;
    ArrayList<FieldInfo> metaFields = new ArrayList<FieldInfo>();
    FieldInfo fi;
    Map.Entry[] entries = new Map.Entry[set.size()];
    set.toArray(entries);
    for (int i = 0; i < entries.length; i++)
    {
      fi = (FieldInfo)entries[i].getValue();
      // Fields with an empty name and web-cgi-root are never returned.
      if (fi.m_name == null || fi.m_name.length() == 0
        || fi.m_name.equalsIgnoreCase("web-cgi-root"))
      {
        continue;
      }
      if (dateFields != null && fi.m_type == FieldInfo.TYPE_DATE)
      {
        dateFields.add(fi.m_name);
      }
      if (metaFieldOrders.contains(fi.m_name))
      {
        metaFields.add(0, fi);
      }
      else
      {
        metaFields.add(fi);
      }
    }
    // Fields named in the order list sit at the front in reverse of insertion, and this pass swaps
    // them into list order at positions 0, 1, 2 and so on. For example, with order "B,A" the front
    // becomes B then A, and the remaining fields keep their place after them. Names in the list
    // that match no field are skipped.
    int counter = 0;
    for (int i = 0; i < metaFieldOrders.size(); i++)
    {
      fieldName = metaFieldOrders.get(i);
      for (int j = counter; j < metaFields.size(); j++)
      {
        fi = metaFields.get(j);
        if (fi.m_name.equals(fieldName))
        {
          if (j != counter)
          {
            metaFields.set(j, metaFields.get(counter));
            metaFields.set(counter, fi);
          }
          counter++;
        }
      }
    }
    
    //get memo size and update the memo field size
    int memoSize = SharedObjects.getEnvironmentInt("MemoFieldSize", 2000);
    try
    {
      ResultSet rset = ws.createResultSet("QindexerFieldInfoWithDocMeta", null);
      FieldInfo tmpFi;
      for (Iterator it = metaFields.iterator(); it.hasNext(); )
      {
        fi = (FieldInfo)it.next();
        if (fi.m_type != FieldInfo.TYPE_STRING)
        {
          continue;          
        }
        tmpFi = new FieldInfo();
        boolean updated = rset.getFieldInfo(fi.m_name, tmpFi);
        // fixed length varchars keep their length, but at least 7
        if (updated && tmpFi.m_isFixedLen && tmpFi.m_maxLen <= memoSize)
        {
          // For example, a fixed-length string of 30 keeps 30 and one of 5 becomes 7. Strings that
          // are not fixed-length, longer than the memo size, or unknown to the query take the memo
          // size, 2000 by default.
          if (tmpFi.m_maxLen > 7) {
            fi.m_maxLen = tmpFi.m_maxLen;
          } else {
            fi.m_maxLen = 7;
          }
          continue;
        } 
        fi.m_maxLen = memoSize;
      }
    }
    catch (Exception e)
    {
      SystemUtils.dumpException("indexer", e);
    }
    FieldInfo[] metaFieldArray = new FieldInfo[metaFields.size()];
    metaFields.toArray(metaFieldArray);
    return metaFieldArray;    
  }
  
  /**
   * Loads  the design of a collection from a table in Oracle database.
   *  
   * @param collectionId - id of the collection design to load from Oracle database
   * @param ws provides the workspace for accessing the database
   * @return the collection design object that was loaded from the table
   * @throws ServiceException if the workspace is null or an error occurs restoring
   *                           or parsing the design object. 
   */
  public static IndexerCollectionData loadCollectionDesign(String collectionId, Workspace ws) 
    throws ServiceException
  {
    if (ws == null)
    {
      throw new ServiceException("csWorkspaceIsNull");
    }
    IndexerCollectionData colData = new IndexerCollectionData();
    boolean cfgTableExists = WorkspaceUtils.doesTableExist(ws, 
        "SearchCollectionConfig", null);

    // A missing table or missing row returns an empty design rather than an error.
    if (cfgTableExists)
    {
      try
      {
        MapParameters param = new MapParameters(new Properties());
        param.setObject("collectionId", collectionId);
        ResultSet rset =  ws.createResultSet("QsearchCollectionConfig", param);
        String str;
        if (rset.isRowPresent())
        {
          str = ResultSetUtils.getValue(rset, "dTextCollectionConfig");
          DataBinder binder = new DataBinder();
          BufferedReader reader = new BufferedReader(new StringReader(str));
          // Parses the text written by binder.send in storeCollectionDesign.
          binder.receive(reader);
          colData = new SearchFieldInfo().loadFieldInfo("TALREZO", binder);
        }
      }
      catch (Exception e)
      {
        String msg = LocaleUtils.encodeMessage("csOracleTextUnableLoadCollectionDesign",
          null, collectionId);
        throw new ServiceException(msg, e);
      }
    }
    return colData;
  }
  
  /**
   * update column map of the workspace with the new list of column names.
   * 
   * @param ws
   * @param fis
   */
  public static void updateColumnMap(Workspace ws, FieldInfo[] fis)
  {
    DataResultSet map = new DataResultSet(new String[] {"column", "alias"});
    for (FieldInfo fi : fis)
    {
      // One column map row is added per field, in array order.
      QueryUtils.addColumnMapRow(map, fi.m_name);
    }
    ws.loadColumnMap(map);    
  }

  public static Object idcVersionInfo(Object o) {
      return "releaseInfo=dev,releaseRevision=$Rev: 79476 $";
  }

}
