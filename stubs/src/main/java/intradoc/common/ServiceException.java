// Stand-in for the host's class: the checked exception of a service.
package intradoc.common;

public class ServiceException extends Exception {
  public ServiceException(String msg) {
    super(msg);
  }

  public ServiceException(Throwable cause) {
    super(cause);
  }

  public ServiceException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
