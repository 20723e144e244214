// Stand-in for the host's class: filters registered by hook name.
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginFilters {
  protected static Map<String, List<FilterImplementor>> m_filters =
      new ConcurrentHashMap<String, List<FilterImplementor>>();

  public static void registerFilter(String hook, FilterImplementor filter) {
    if (!m_filters.containsKey(hook)) {
      m_filters.put(hook, new CopyOnWriteArrayList<FilterImplementor>());
    }
    m_filters.get(hook).add(filter);
  }

  /** Runs the hook's filters in order; the first non-zero code, else 0. */
  public static int filter(String hook, Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException {
    if (m_filters.containsKey(hook)) {
      for (FilterImplementor filter : m_filters.get(hook)) {
        int code = filter.doFilter(ws, binder, cxt);
        if (code != 0) {
          return code;
        }
      }
    }
    return 0;
  }
}
