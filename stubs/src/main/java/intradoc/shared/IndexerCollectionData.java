// Stand-in for the host's class: the design of a search collection.
package intradoc.shared;

import intradoc.data.DataBinder;
import intradoc.data.FieldInfo;

import java.util.Hashtable;
import java.util.Properties;

public class IndexerCollectionData {
  public Hashtable<String, FieldInfo> m_fieldInfos = new Hashtable<String, FieldInfo>();
  /** Field name to its design properties. */
  public Hashtable<String, Properties> m_fieldDesignMap = new Hashtable<String, Properties>();
  /** The zoned security fields, by name. */
  public Hashtable<String, String> m_securityInfos = new Hashtable<String, String>();
  public DataBinder m_binder = new DataBinder();
}
