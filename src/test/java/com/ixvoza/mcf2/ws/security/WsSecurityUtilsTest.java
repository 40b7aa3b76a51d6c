/*
 * Checks that signMessage leaves a username and a digest on a JMS message, and that checkSigning
 * accepts only the password used to sign. Changing the stored SBUS_AUTH_DIGEST property makes the
 * check fail even with the right password.
 */
package com.ixvoza.mcf2.ws.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

public class WsSecurityUtilsTest {

    @Test
    public void signedMessageChecksOnlyWithItsPasswordAndDigest() throws Exception {
        ActiveMQTextMessage message = new ActiveMQTextMessage();
        WsSecurityUtils.signMessage("client", "secret", message);

        assertEquals("client", WsSecurityUtils.getUsername(message));
        assertTrue(WsSecurityUtils.checkSigning("secret", message));
        assertFalse(WsSecurityUtils.checkSigning("other", message));

        // The property is still present after this change, so the failure comes from the digest
        // mismatch.
        message.setStringProperty("SBUS_AUTH_DIGEST", "AAAA" + message.getStringProperty("SBUS_AUTH_DIGEST"));
        assertFalse(WsSecurityUtils.checkSigning("secret", message));
    }
}
