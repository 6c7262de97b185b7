/*
 * Listener told when a service becomes available or unavailable.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

public interface IServiceUpdateReceiver{
  public void serviceAvailable(ServiceInfo i);
  public void serviceUnavailable(ServiceInfo i);
}
