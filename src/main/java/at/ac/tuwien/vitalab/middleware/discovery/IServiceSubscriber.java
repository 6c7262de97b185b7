/*
 * Receives a service together with the query it matched.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

public interface IServiceSubscriber {
  public void notification(AServiceQuery query, ServiceInfo info);
}
