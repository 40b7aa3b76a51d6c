package org.springframework.ws.transport.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * JMS sender connection of {@link McfJmsMessageSender}. Its request message exists from its
 * creation, so it can be marked before anything is sent.
 */
public class McfJmsSenderConnection extends JmsSenderConnection {

	protected McfJmsSenderConnection(ConnectionFactory connectionFactory, Connection connection, Session session,
			Destination requestDestination, Message requestMessage) throws JMSException {
		super(connectionFactory, connection, session, requestDestination, requestMessage);
	}

}
