package com.ixvoza.mcf2.ws.tools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.WebServiceMessageSender;
import org.springframework.ws.transport.jms.McfJmsMessageSender;
import org.springframework.ws.transport.jms.McfJmsSenderConnection;

/**
 * WebServiceMessageSender to implement UseCase: one way webservice message.
 *
 */
public class OneWayMessageSender implements WebServiceMessageSender{

	/**
	 * Matches "oneway=" followed by digits anywhere in the URI.
	 */
	private static final Pattern ONEWAY_FLAG_PATTERN = Pattern.compile("oneway=(\\d+)");
	private static final Log log = LogFactory.getLog(OneWayMessageSender.class);
	/**
	 * All sending and connection creation is delegated to this sender. This class only adds the
	 * oneway handling.
	 */
	private final WebServiceMessageSender delegate;

	/**
	 * Decorator to block reading the reply message from the queue.
	 * 
	 * Receive returns null immediately.
	 *
	 */
	protected static final class OneWayWebServiceConnection implements WebServiceConnection {

		/**
		 * Sends through the delegate, but receive always returns null. McfWebServiceTemplate
		 * recognises this type and returns null without waiting for a reply.
		 */
		protected final static Logger log = Logger.getLogger(OneWayWebServiceConnection.class);
		private final WebServiceConnection delegate;

		/**
		 * Constructor: ensure that we have a WebServiceConnection reference.
		 * 
		 * @param delegate the WebServiceConnection to use
		 */
		public OneWayWebServiceConnection(final WebServiceConnection delegate) {

			// ensure that the given WebServiceConnection delegate is NOT NULL
			Assert.notNull(delegate);

			// The delegate must not be null, because every call except receive goes to it.
			this.delegate = delegate;
		}

		/**
		 * Closes the delegate WebServiceConnection.
		 */
		public void close() throws IOException {
			delegate.close();
		}

		/**
		 * Returns the error message from the delegate WebServiceConnection.
		 */
		public String getErrorMessage() throws IOException {
			return delegate.getErrorMessage();
		}

		/**
		 * Returns the URI.
		 */
		public URI getUri() throws URISyntaxException {
			return delegate.getUri();
		}

		/**
		 * Returns 'has Error' from the delegate WebServiceConnection.
		 */
		public boolean hasError() throws IOException {
			return delegate.hasError();
		}

		/**
		 * Return immediately null.
		 * 
		 * This simulates a oneway call, so there is no waiting for a reply.
		 */
		public WebServiceMessage receive(WebServiceMessageFactory messageFactory) throws IOException {
			log.debug("receive(): This is a one way webservice. Returning null immediately.");
			return null;
		}

		/**
		 * Send the WebServiceMessage as usual.
		 */
		public void send(WebServiceMessage message) throws IOException {
			delegate.send(message);
		}

	}

	public OneWayMessageSender(final WebServiceMessageSender delegate) {
		this.delegate  = delegate;
	}

	/**
	 * We always return a decorated delegate in order to prevent the reading of the reply.
	 */
	public WebServiceConnection createConnection(final URI uri) throws IOException {

		WebServiceConnection connection = delegate.createConnection(uri); 

		// if we are talking to MCF queues, then set oneway flag in message
		if (connection instanceof McfJmsSenderConnection) {
			McfJmsSenderConnection mcfJmsSenderConnection = (McfJmsSenderConnection) connection;
			// The flag is set on the request message when the connection is created, before
			// anything is sent. A failure here only logs a warning, and the send still goes ahead.
			Message message = mcfJmsSenderConnection.getRequestMessage();
			if (message != null) {
				try {
					message.setStringProperty("SBUS_OneWayRequest", "true");
				} catch (JMSException ex) {
					log.warn("oneway: failed to mark message with oneway flag", ex);
				}
			}
			else {
				log.warn("oneway: wrong sender connection type: can not mark message with oneway flag");
			}		
		}

		// Every connection is wrapped, including ones that are not MCF connections, so no reply is
		// ever read.
		return new OneWayWebServiceConnection(connection);
	}

	/**
	 * Supports the uri only if it carries oneway=1 and the delegate supports it.
	 */
	public boolean supports(final URI uri) {
		log.debug("oneway uri check: " + uri);
		
		// An absent flag counts as 0. Only exactly 1 is accepted, so "oneway=2" is not supported.
		int onewayFlag = McfJmsMessageSender.getIntParameter(ONEWAY_FLAG_PATTERN, uri, 0);
		if (onewayFlag == 1) {
			return delegate.supports(uri);
		}
		else {
			return false;
		}
	}

}
