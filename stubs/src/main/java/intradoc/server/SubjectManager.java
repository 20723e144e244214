// Stand-in for the host's class: callbacks by subject, called when a subject is refreshed.
package intradoc.server;

import intradoc.common.Report;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubjectManager {
  protected static Map<String, List<SubjectCallbackAdapter>> m_callbacks =
      new ConcurrentHashMap<String, List<SubjectCallbackAdapter>>();

  public static void registerCallback(String subject, SubjectCallbackAdapter callback) {
    if (!m_callbacks.containsKey(subject)) {
      m_callbacks.put(subject, new CopyOnWriteArrayList<SubjectCallbackAdapter>());
    }
    m_callbacks.get(subject).add(callback);
  }

  public static void forceRefresh(String subject) {
    if (m_callbacks.containsKey(subject)) {
      for (SubjectCallbackAdapter callback : m_callbacks.get(subject)) {
        try {
          callback.refresh(subject);
        } catch (Exception e) {
          Report.error("system", "Refresh of " + subject + " failed", e);
        }
      }
    }
  }
}
