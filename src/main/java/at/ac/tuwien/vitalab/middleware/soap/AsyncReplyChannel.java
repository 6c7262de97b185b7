package at.ac.tuwien.vitalab.middleware.soap;

import at.ac.tuwien.vitalab.middleware.Middleware;
import at.ac.tuwien.vitalab.middleware.discovery.AServiceQuery;
import at.ac.tuwien.vitalab.middleware.discovery.IServiceSubscriber;
import at.ac.tuwien.vitalab.middleware.discovery.InactiveServiceException;
import at.ac.tuwien.vitalab.middleware.discovery.MissingServiceAttributeException;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceDB;
import at.ac.tuwien.vitalab.middleware.discovery.ServiceInfo;
import at.ac.tuwien.vitalab.middleware.soap.header.AsyncCallHeader;
import at.ac.tuwien.vitalab.middleware.soap.header.MessageIDHeader;
import at.ac.tuwien.vitalab.middleware.soap.header.RecipientIDHeader;
import at.ac.tuwien.vitalab.middleware.soap.header.RelatesToHeader;
import at.ac.tuwien.vitalab.middleware.soap.header.SoapHeaders;

import edu.wustl.mobilab.sliver.log.Logger;
import edu.wustl.mobilab.sliver.log.LoggerFactory;
import edu.wustl.mobilab.sliver.soap.Channel;
import edu.wustl.mobilab.sliver.soap.MustUnderstandException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * This channel implementation is a special purpose channel, for sending a
 * response asynchronously.
 */
public class AsyncReplyChannel extends Channel implements IServiceSubscriber{

	protected AsyncCallHeader asyncCallHeader;
	protected MessageIDHeader messageIDHeader;

	protected ServiceDB serviceDB;

	private static Logger logger = LoggerFactory.getLogger(AsyncReplyChannel.class);

	/**
	 * The async reply channel should be used, where the client sent an
	 * asynchronous method call. The client specified a specific CallbackService
	 * on his side, where the service implements simply a "callback()" Operation.
	 * This is the webservice we want to send our response to.
	 * @param asyncCallHeader header of the asynchronous call, identifying the host of the callback service
	 * @param messageIDHeader id of the message the reply relates to
	 */
	public AsyncReplyChannel(AsyncCallHeader asyncCallHeader, MessageIDHeader messageIDHeader) {
		this.asyncCallHeader=asyncCallHeader;
		this.messageIDHeader=messageIDHeader;
		serviceDB = Middleware.getServiceDatabase();
	}

	protected void closeImpl() throws IOException {
	}

	public Object receiveObject() throws IOException, XmlPullParserException,
			MustUnderstandException {
		throw new IOException("Receiving objects via this channel is not supported.");
	}

	/**
	 * Nothing is sent here; the reply is parked in a query and delivered when the service database
	 * reports a matching callback service, so a send returns before the client is reached.
	 */
	public void sendObject(Object object) throws IOException {
		CallbackQuery query = new CallbackQuery(asyncCallHeader);
		query.setMessage(SoapResponse.retrieveResultObject(object));
		serviceDB.subscribe(query, this);
	}

	private boolean sendIt(ServiceInfo callbackService,Object message){
		try {
			SoapHeaders headers=new SoapHeaders();
			headers.addHeader(new RelatesToHeader(messageIDHeader));
			headers.addHeader(new RecipientIDHeader(callbackService.getHostId()));
			callbackService.invokeOperation("callback",new Object[]{message},null,headers);
			return true;
		} catch (InactiveServiceException e) {
		} catch (MissingServiceAttributeException e) {
		} catch (XmlPullParserException e) {
		} catch (MustUnderstandException e) {
		} catch (IOException e) {
			// Only an IOException reaches this logging; the other listed exceptions fall through
			// silently to the false return.
			e.printStackTrace();
			logger.debug("Cannot send async reply: "+e.getMessage());
		}
		// A false return makes the notification mark the service as unseen so a later notification
		// can retry.
		return false;
	}

	private class CallbackQuery extends AServiceQuery{

		private AsyncCallHeader asyncCallHeader;
		private Object message=null;

		public CallbackQuery(AsyncCallHeader asyncCallHeader){
			this.asyncCallHeader=asyncCallHeader;
		}

		/**
		 * @return Returns the message.
		 */
		public Object getMessage() {
			return message;
		}
		/**
		 * @param message The message to set.
		 */
		public void setMessage(Object message) {
			this.message = message;
		}

		public boolean matches(ServiceInfo info) {
			try {
				// Any exception, including a null id, namespace or host id, counts as no match
				// rather than propagating.
				if(info.getId().equals("CallbackService")&&
						info.getNamespace().equals("http://www.vitalab.tuwien.ac.at/rescue/callback/")&&
						info.getHostId().equals(asyncCallHeader.getHostID()))
					return true;
			} catch (Exception e) {
				return false;
			}
			return false;
		}

	}

	public void notification(AServiceQuery query, ServiceInfo info) {
		if(query instanceof CallbackQuery){
			CallbackQuery q=(CallbackQuery)query;
			// The subscription check keeps a second notification from resending after a successful
			// send already unsubscribed the query.
			if(q.getMessage()!=null && serviceDB.isSubscribed(query)){
				if(sendIt(info,q.getMessage()))
					serviceDB.unsubscribe(q);
				else
					q.declareAsUnseen(info);
			}
		}
	}
}
