/*
 * Overrides JmsMessageSender's connection creation. Each call opens a JMS connection and session,
 * resolves the request destination from the URI and creates an empty text or bytes request message
 * according to the URI's messageType. It then returns an McfJmsSenderConnection configured from
 * the URI parameters and this sender's settings. The setters for receive timeout, text encoding
 * and post processor pass each value to the superclass and also keep a copy here, because
 * createConnection reads these copies. On a JMSException the session and connection are released
 * and the error is rethrown as JmsTransportException.
 */
package org.springframework.ws.transport.jms;

import java.io.IOException;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

import org.springframework.jms.connection.ConnectionFactoryUtils;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.jms.support.JmsUtils;
import org.springframework.util.StringUtils;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.jms.support.JmsTransportUtils;

/**
 * {@link JmsMessageSender} whose connections are {@link McfJmsSenderConnection}s and whose receive
 * timeout is taken from the URI's {@code timeout} parameter where present, e.g.
 * {@code jms:Q?messageType=TEXT_MESSAGE&amp;timeout=5000}.
 */
public class McfJmsMessageSender extends JmsMessageSender {

	/**
	 * Matches the first "timeout=" followed by digits, so "Q?timeout=5000" yields 5000.
	 */
	private static final Pattern TIMEOUT_PATTERN = Pattern.compile("timeout=(\\d+)");

	/**
	 * These fields start at the superclass defaults, so a sender left unconfigured uses the same
	 * values as JmsMessageSender.
	 */
	private long receiveTimeout = DEFAULT_RECEIVE_TIMEOUT;

	private String textMessageEncoding = DEFAULT_TEXT_MESSAGE_ENCODING;

	private MessagePostProcessor postProcessor;

	public McfJmsMessageSender() {
	}

	public McfJmsMessageSender(ConnectionFactory connectionFactory) {
		super(connectionFactory);
	}

	@Override
	public void setReceiveTimeout(long receiveTimeout) {
		super.setReceiveTimeout(receiveTimeout);
		this.receiveTimeout = receiveTimeout;
	}

	@Override
	public void setTextMessageEncoding(String textMessageEncoding) {
		super.setTextMessageEncoding(textMessageEncoding);
		this.textMessageEncoding = textMessageEncoding;
	}

	@Override
	public void setPostProcessor(MessagePostProcessor postProcessor) {
		super.setPostProcessor(postProcessor);
		this.postProcessor = postProcessor;
	}

	@Override
	public WebServiceConnection createConnection(URI uri) throws IOException {
		Connection jmsConnection = null;
		Session jmsSession = null;
		try {
			jmsConnection = createConnection();
			jmsSession = createSession(jmsConnection);
			Destination requestDestination = resolveDestinationName(jmsSession, JmsTransportUtils.getDestinationName(uri));
			// Any messageType other than the text type gives a BytesMessage.
			Message requestMessage = JmsTransportUtils.getMessageType(uri) == JmsTransportConstants.TEXT_MESSAGE_TYPE
					? jmsSession.createTextMessage() : jmsSession.createBytesMessage();
			McfJmsSenderConnection wsConnection = new McfJmsSenderConnection(getConnectionFactory(), jmsConnection,
					jmsSession, requestDestination, requestMessage);
			wsConnection.setDeliveryMode(JmsTransportUtils.getDeliveryMode(uri));
			wsConnection.setPriority(JmsTransportUtils.getPriority(uri));
			// A timeout in the URI takes priority over the configured one: jms:Q?timeout=5000
			// gives 5000, and without the parameter the configured receiveTimeout applies.
			wsConnection.setReceiveTimeout(getIntParameter(TIMEOUT_PATTERN, uri, (int) receiveTimeout));
			String replyToName = JmsTransportUtils.getReplyToName(uri);
			// A response destination is set only for a non-empty replyToName; otherwise none is
			// set here.
			if (StringUtils.hasLength(replyToName)) {
				wsConnection.setResponseDestination(resolveDestinationName(jmsSession, replyToName));
			}
			wsConnection.setTimeToLive(JmsTransportUtils.getTimeToLive(uri));
			wsConnection.setTextMessageEncoding(textMessageEncoding);
			wsConnection.setSessionTransacted(isSessionTransacted());
			wsConnection.setPostProcessor(postProcessor);
			return wsConnection;
		} catch (JMSException ex) {
			// This catch covers a JMSException at any step above, so the session or connection may
			// not have been created yet.
			JmsUtils.closeSession(jmsSession);
			ConnectionFactoryUtils.releaseConnection(jmsConnection, getConnectionFactory(), true);
			throw new JmsTransportException(ex);
		}
	}

	/**
	 * @return the first group of the pattern in the URI as an int, else the default value
	 */
	public static int getIntParameter(Pattern pattern, URI uri, int defaultValue) {
		// The search runs on getSchemeSpecificPart, which for jms:Q?timeout=5000 is
		// "Q?timeout=5000". find, not matches, lets the parameter sit anywhere in that string.
		Matcher matcher = pattern.matcher(uri.getSchemeSpecificPart());
		if (matcher.find()) {
			try {
				// Digits beyond the int range, such as timeout=99999999999, throw
				// NumberFormatException, and the method falls back to the default.
				return Integer.parseInt(matcher.group(1));
			} catch (NumberFormatException ex) {
				// fall through to the default value
			}
		}
		return defaultValue;
	}

}
