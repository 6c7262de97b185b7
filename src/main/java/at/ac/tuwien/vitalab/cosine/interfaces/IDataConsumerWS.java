package at.ac.tuwien.vitalab.cosine.interfaces;

/**
 * Combines the notification receiver and the update receiver interfaces.
 */
public interface IDataConsumerWS extends INotificationReceiverWS, IUpdateReceiverWS {

}
