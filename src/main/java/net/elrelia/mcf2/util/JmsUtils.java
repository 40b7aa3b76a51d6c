package net.elrelia.mcf2.util;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * JMS helpers.
 */
public abstract class JmsUtils {
	
	/**
	 * Added to the time left of a request, so that its response outlives it.
	 */
	public static final long TIME_TO_LIVE_ADDITION = 60000L;
	
	/**
	 * The time to live for a response to the given request: 0 (unlimited) when the request has no
	 * expiration, else the time left until it expires (at least 0) plus
	 * {@link #TIME_TO_LIVE_ADDITION}.
	 */
	public static long calcTimeToLiveWithAddition(Message message) {
		if (message == null) {
			return 0;
		}
		try {
			long expiration = message.getJMSExpiration();
			if (expiration == 0) {
				return 0;
			}
			return Math.max(expiration - System.currentTimeMillis(), 0) + TIME_TO_LIVE_ADDITION;
		} catch (JMSException ex) {
			return 0;
		}
	}
}
