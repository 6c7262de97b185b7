/*
 * Base for service filters: subclasses decide matching, and check can report each matching service
 * only once until it is declared unseen again.
 */
package at.ac.tuwien.vitalab.middleware.discovery;

import java.util.HashSet;

public abstract class AServiceQuery {
  protected boolean skipDuplicates = true;
  
  protected AServiceQuery(){}

  protected HashSet foundServices = new HashSet();
  
  /**
   * Returns true only on the first match of a given service. The lock makes the test and the add
   * one step, so two threads checking the same service cannot both get true.
   */
  private boolean matchesWithoutDuplicateNotification(ServiceInfo subscriptor){
    if (matches(subscriptor)){
      synchronized (foundServices){
        if (! foundServices.contains(subscriptor)){
          foundServices.add(subscriptor);
          return true;
        }
      }
    }
    return false;
  }

  protected final boolean check(ServiceInfo subscriptor) {
    if (noDuplicates()){
      if (!matchesWithoutDuplicateNotification(subscriptor))
        return false;
    } else {
      if (!matches(subscriptor))
        return false;
    }
    return true;   
  }
  
  protected abstract boolean matches(ServiceInfo subscriptor);
  
  public boolean noDuplicates(){
    return skipDuplicates;
  }
  
  public void setNoDuplicates(boolean noDups){
    skipDuplicates = noDups;
  }
  
  /**
   * After removal, the next matching check reports this service again.
   */
  public void declareAsUnseen(ServiceInfo i){
    synchronized (foundServices){
      foundServices.remove(i);
    }
  }
}
