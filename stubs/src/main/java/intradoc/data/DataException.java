// Stand-in for the host's class: the checked exception of data access.
package intradoc.data;

public class DataException extends Exception {
  public DataException(String msg) {
    super(msg);
  }

  public DataException(Throwable cause) {
    super(cause);
  }

  public DataException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
