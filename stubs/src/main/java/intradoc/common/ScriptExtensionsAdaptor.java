// Stand-in for the host's class: the base of an Idoc Script extension and its function tables.
package intradoc.common;

public class ScriptExtensionsAdaptor {
  public String[] m_functionTable;
  public int[][] m_functionDefinitionTable;

  public boolean evaluateFunction(ScriptInfo info, Object[] params, ExecutionContext context)
      throws ServiceException {
    return false;
  }
}
