package net.elrelia.mcf2.listener;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.xml.soap.MimeHeaders;

import net.elrelia.mcf2.model.MessagePropertyConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.saaj.SaajSoapMessage;
import org.springframework.ws.transport.WebServiceMessageReceiver;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.jms.JmsReceiverConnection;
import org.springframework.ws.transport.jms.WebServiceMessageListener;

/**
 * JMS message listener for SOAP over JMS, run by <code>MCFMessageListenerContainer</code>.
 * <p>
 * Before the message receiver (a <code>SoapMessageDispatcher</code>) sees a request, the JMSType
 * header and the SBUS_Servicename property of the JMS message are copied into the MIME headers
 * <code>JMSType</code> and <code>SBUS_Servicename</code> of the SOAP message. How each message
 * ended (answer, one-way, fault) is recorded per thread by the signal methods and logged.
 * </p>
 */
public class MCFMessageListenerAdapter extends WebServiceMessageListener {
	
	private static final Log log = LogFactory.getLog(MCFMessageListenerAdapter.class);
	
	private static final ThreadLocal<String> outcome = new ThreadLocal<String>();
	
	public static void signalAnswer() {
		outcome.set("answer");
	}
	
	public static void signalOneWay() {
		outcome.set("one-way");
	}
	
	public static void signalFault(String errorCode) {
		outcome.set("fault (" + errorCode + ")");
	}
	
	@Override
	public void onMessage(Message message, Session session) throws JMSException {
		outcome.remove();
		try {
			super.onMessage(message, session);
		} finally {
			log.info("message " + message.getJMSMessageID() + " ended with "
					+ (outcome.get() != null ? outcome.get() : "nothing"));
			outcome.remove();
		}
	}
	
	/**
	 * Wraps the configured receiver so that it gets the request with the JMS headers copied.
	 */
	@Override
	public void setMessageReceiver(final WebServiceMessageReceiver receiver) {
		if (receiver == null) {
			super.setMessageReceiver(null);
			return;
		}
		super.setMessageReceiver(new WebServiceMessageReceiver() {
			public void receive(MessageContext messageContext) throws Exception {
				if (messageContext.getRequest() instanceof SaajSoapMessage) {
					Message message = ((JmsReceiverConnection) TransportContextHolder.getTransportContext()
							.getConnection()).getRequestMessage();
					MimeHeaders headers = ((SaajSoapMessage) messageContext.getRequest()).getSaajMessage()
							.getMimeHeaders();
					if (message.getJMSType() != null) {
						headers.setHeader("JMSType", message.getJMSType());
					}
					String serviceName = message.getStringProperty(MessagePropertyConstants.SERVICE_NAME);
					if (serviceName != null) {
						headers.setHeader(MessagePropertyConstants.SERVICE_NAME, serviceName);
					}
				}
				receiver.receive(messageContext);
			}
		});
	}
}
