// Stand-in for the host's class: loads the design of the search fields, then runs the filter
// hook SearchFieldDesignMap on it.
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ExecutionContextAdaptor;
import intradoc.common.ServiceException;
import intradoc.common.StringUtils;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.FieldInfo;
import intradoc.data.ResultSet;
import intradoc.data.Workspace;
import intradoc.provider.Providers;

import java.util.List;
import java.util.Properties;

public class SearchFieldInfo {
  /**
   * With a SearchFieldInfo result set in the binder, the fields, types and FieldAttributes come
   * from it and the security fields from its ZonedSecurityFields; without one, the fields are the
   * SystemDatabase's DocMeta columns but dID and the security fields the environment's.
   */
  public IndexerCollectionData loadFieldInfo(String engine, DataBinder binder)
      throws DataException, ServiceException {
    IndexerCollectionData data = new IndexerCollectionData();
    ResultSet rset = binder == null ? null : binder.getResultSet("SearchFieldInfo");
    String securityFields;
    if (rset != null) {
      data.m_binder = binder;
      for (rset.first(); rset.isRowPresent(); rset.next()) {
        FieldInfo fi = new FieldInfo();
        fi.m_name = rset.getStringValueByName("SearchFieldName");
        String type = rset.getStringValueByName("SearchFieldType");
        fi.m_type = type.equals("Date") ? FieldInfo.TYPE_DATE : type.equals("Int")
            ? FieldInfo.TYPE_INT : type.equals("Decimal") ? 11 : FieldInfo.TYPE_STRING;
        Properties props = new Properties();
        String attributes = rset.getStringValueByName("FieldAttributes");
        for (String line : StringUtils.parseArray(attributes, '\n', '\n')) {
          List<String> pair = StringUtils.parseArray(line, ':', '^');
          props.put(pair.get(0), pair.size() > 1 ? pair.get(1) : "");
        }
        data.m_fieldInfos.put(fi.m_name, fi);
        data.m_fieldDesignMap.put(fi.m_name, props);
      }
      securityFields = binder.getLocal("ZonedSecurityFields");
    } else {
      Workspace ws = (Workspace)Providers.getProvider("SystemDatabase").getProvider();
      for (FieldInfo fi : ws.getColumnList("DocMeta")) {
        if (!fi.m_name.equalsIgnoreCase("dID")) {
          data.m_fieldInfos.put(fi.m_name, fi);
          data.m_fieldDesignMap.put(fi.m_name, new Properties());
        }
      }
      securityFields = SharedObjects.getEnvironmentValue("ZonedSecurityFields");
    }
    for (String field : StringUtils.parseArrayEx(securityFields, ',', '^', true)) {
      data.m_securityInfos.put(field, field);
    }
    ExecutionContext cxt = new ExecutionContextAdaptor();
    cxt.setCachedObject("SearchFieldDesignMapObjs", new Object[] { engine, binder, null,
        data.m_fieldDesignMap });
    PluginFilters.filter("SearchFieldDesignMap", null, binder, cxt);
    return data;
  }
}
