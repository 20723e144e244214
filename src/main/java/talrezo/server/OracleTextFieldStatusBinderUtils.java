/*
 * Keeps TalreZo status and optimized-field settings in .hda files under search/talreZo in the
 * application data directory. Each update loads the stored binder, changes local values and writes
 * it back, and writes are made while the directory is reserved.
 */
package talrezo.server;

import intradoc.common.FileUtils;
import intradoc.common.LocaleUtils;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.resource.ResourceUtils;
import intradoc.server.DirectoryLocator;

import java.util.Calendar;
import java.util.Date;

public class OracleTextFieldStatusBinderUtils {
  public static DataBinder loadBinder(String fileName) throws ServiceException, DataException {
    String dir = DirectoryLocator.getAppDataDirectory();
    dir += "/search/talreZo";
    // make sure directory exists
    FileUtils.checkOrCreateDirectory(dir, 1);
    DataBinder binder = new DataBinder();
    ResourceUtils.serializeDataBinder(dir, fileName, binder, false, false);
    return binder;
  }

  public static boolean saveBinder(String fileName, DataBinder binder) throws ServiceException,
      DataException {
    // A null binder writes nothing and returns false; every other path returns true once the write
    // finishes.
    if (binder == null) {
      return false;
    }
    String dir = DirectoryLocator.getAppDataDirectory();
    dir += "/search/talreZo";
    // make sure directory exists
    FileUtils.checkOrCreateDirectory(dir, 1);
    // reserve directory
    FileUtils.reserveDirectory(dir);
    // The release is in finally so the reservation is dropped even when serialization throws.
    try {
      // write out the binder
      ResourceUtils.serializeDataBinder(dir, fileName, binder, true, false);
    } finally {
      // release directory
      FileUtils.releaseDirectory(dir);
    }
    return true;
  }
  
  public static void updateStatus(String type, String action, String msg, String value1, String value2) 
      throws ServiceException, DataException {
    DataBinder binder = loadBinder("status.hda");
    // A null action keeps the action stored before, while the message and time are always
    // overwritten; for type "index" the keys are "index", "indexMessage" and "indexActionTime".
    if (action != null) {
      binder.putLocal(type, action);
    }
    binder.putLocal(type+"Message", msg);
    String time = LocaleUtils.formatODBC(new Date());
    binder.putLocal(type+"ActionTime", time);
    // value1 and value2 carry no type prefix, so each call replaces them whatever its type.
    binder.putLocal("value1", value1);
    binder.putLocal("value2", value2);
    saveBinder("status.hda", binder);
  }
  
  public static void updateOptimizedFields(String optimizedFields, boolean requireRebuild
      , Date lastReadTime) throws ServiceException, DataException {
    DataBinder binder = loadBinder("optimizedfields.hda");
    if (requireRebuild) {
      String lastUpdateTimeStr = binder.getLocal("lastUpdateTime");
      boolean addForceRebuild = true;
      if (lastUpdateTimeStr != null) {
        Date lastUpdateTime = LocaleUtils.parseODBC(lastUpdateTimeStr);
        // The rebuild flag is skipped only when the stored update time is later than lastReadTime;
        // with no stored time the flag is always set.
        if (lastUpdateTime.after(lastReadTime)) {
          addForceRebuild = false;
        }
      }
      if (addForceRebuild) {
        binder.putLocal("isOptimizedFieldChanged", "1");
      }
    }
    // A null list keeps the stored fields and their timestamp, so a call can raise the rebuild
    // flag on its own.
    if (optimizedFields != null) {
      binder.putLocal("optimizedFields", optimizedFields);
      Date now = Calendar.getInstance().getTime();
      String lastUpdateTimeStr = LocaleUtils.formatODBC(now);
      binder.putLocal("lastUpdateTime", lastUpdateTimeStr);
    }
    saveBinder("optimizedfields.hda", binder);
  }

  public static Object idcVersionInfo(Object object) {
    return "releaseInfo=dev,releaseRevision=$Rev: 63693 $"; //$NON-NLS-1$
  }
}
