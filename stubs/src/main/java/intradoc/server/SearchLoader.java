// Stand-in for the host's class: the search index design, and hex encoding of values.
package intradoc.server;

import intradoc.common.IdcStringBuilder;
import intradoc.common.ServiceException;
import intradoc.data.DataException;
import intradoc.shared.IndexerCollectionData;
import intradoc.shared.SearchFieldInfo;

import java.io.UnsupportedEncodingException;

public class SearchLoader {
  public static IndexerCollectionData retrieveIndexDesign(String engine) throws DataException,
      ServiceException {
    return new SearchFieldInfo().loadFieldInfo(engine, null);
  }

  /** Appends the UTF-8 bytes of str as lowercase hex. */
  public static void encodeToHexString(String str, IdcStringBuilder builder)
      throws UnsupportedEncodingException {
    for (byte b : str.getBytes("UTF-8")) {
      builder.append(String.format("%02x", b & 0xff));
    }
  }
}
