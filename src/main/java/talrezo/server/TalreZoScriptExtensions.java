package talrezo.server;

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleUtils;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ScriptUtils;
import intradoc.common.ServiceException;
import intradoc.server.script.ScriptExtensionUtils;
import intradoc.shared.SharedObjects;

import java.util.Map;

import talrezo.indexer.OracleTextUtils;

public class TalreZoScriptExtensions extends ScriptExtensionsAdaptor {
  // constants
  static final protected int GETIDC_OPTIMIZED_FIELD = 0;

  public TalreZoScriptExtensions() {
    m_functionTable = new String[] { "isOptimizedField", };

    // Row: function id, exactly 1 argument, argument type 0 (string), unused, return type 1.
    m_functionDefinitionTable = new int[][] { {
        // Optimized fields
        GETIDC_OPTIMIZED_FIELD, 1, 0, -1, 1, } };
  }

  @Override
  public boolean evaluateFunction(ScriptInfo scriptInfo, Object[] params, ExecutionContext context)
      throws ServiceException {
    int[] config = (int[])scriptInfo.m_entry;
    String function = scriptInfo.m_key;
    int nargs = params.length - 1;
    int allowedParams = config[1];

    // - A check for a correct number of arguments,
    if ((allowedParams >= 0) && (allowedParams != nargs)) {
      String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, function, "" +
          allowedParams);
      throw new IllegalArgumentException(msg);
    }

    // - An eval of the arguments must be performed if needed,
    String sArg1 = null;
    if (nargs > 0) // Need to switch on better way to characterize parameters
    {
      if (config[2] == 0) {
        sArg1 = ScriptUtils.getDisplayString(params[0], context);
      } else if (config[2] == 1) {
        // parameter should be value returned from a script expression. Get value directly.
      }
    }

    // - Set up the default return object.
    boolean bResult = false;
    int iResult = 0;
    double dResult = 0;
    Object oResult = null;

    // Switch on functions and perform work
    switch (config[0]) {
    case GETIDC_OPTIMIZED_FIELD: {
      // Falls back to loading the optimized field map when nothing is cached; a field counts as
      // optimized if its key is present.
      Map optField = (Map)SharedObjects.getObject("TalreZo", "OptimizedFields");
      if (optField == null) {
        optField = OracleTextUtils.loadCurrentOptimizedField(null);
      }
      if (optField != null) {
        bResult = optField.get(sArg1) != null;
      }
      // Set the object to be returned
      params[nargs] = ScriptExtensionUtils.computeReturnObject(config[4], bResult, iResult,
          dResult, oResult);
      return true;
    }
    default:
      // Nothing to do.
    }
    // False tells the caller this extension did not handle the function.
    return false;
  }

  public static Object idcVersionInfo(Object object) {
    return "releaseInfo=dev,releaseRevision=$Rev: 64041 $"; //$NON-NLS-1$
  }

}
