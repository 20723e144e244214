// Stand-in for the host's class: a script function being evaluated, its name and definition row.
package intradoc.common;

public class ScriptInfo {
  public String m_key;
  public Object m_entry;
}
