/*
 * Receives either a result object or an exception for a namespace.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

public interface ICallbackReceiver {
  public void callback(String namespace, Object object);
  public void error(String namespace, Exception exception);
}
