/*
 * Checks that getIntParameter reads an integer from the URI through the pattern's first group and
 * falls back to the default when the pattern is absent.
 */
package org.springframework.ws.transport.jms;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.util.regex.Pattern;

import org.junit.Test;

public class McfJmsMessageSenderTest {

	@Test
	public void getIntParameterReadsTheTemplatesUri() throws Exception {
		URI uri = new URI("jms:Q?messageType=TEXT_MESSAGE&amp;replyToName=R&amp;timeout=5000&amp;priority=4"
				+ "&amp;timeToLive=0&amp;oneway=1");
		assertEquals(5000, McfJmsMessageSender.getIntParameter(Pattern.compile("timeout=(\\d+)"), uri, -1));
		assertEquals(1, McfJmsMessageSender.getIntParameter(Pattern.compile("oneway=(\\d+)"), uri, 0));
		// No match yields the given default of -1.
		assertEquals(-1, McfJmsMessageSender.getIntParameter(Pattern.compile("missing=(\\d+)"), uri, -1));
	}
}
