/*
 * Signs and checks JMS messages through four string properties: user, Base64 nonce, creation
 * instant and digest. signMessage draws a fresh 16-byte nonce for each call and stores the digest
 * of nonce, timestamp and password. checkSigning recomputes that digest from the message's own
 * nonce and timestamp with the password it is given, then compares the two. getUsername reads the
 * user so that the caller can look up the password to check against.
 */
package com.ixvoza.mcf2.ws.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;

import javax.jms.JMSException;
import javax.jms.Message;

import org.springframework.jms.support.JmsUtils;

/**
 * Signs JMS messages the way a WS-Security UsernameToken does: the digest is
 * Base64(SHA-1(nonce + created + password)). JMS failures are thrown as Spring's JmsException.
 */
public abstract class WsSecurityUtils {

    /**
     * One instance is shared by all calls and serves only to draw nonces.
     */
    private static final SecureRandom random = new SecureRandom();

    public static void signMessage(String username, String password, Message message) {
        byte[] nonce = new byte[16];
        random.nextBytes(nonce);
        // Instant.toString gives ISO-8601 text in UTC. The exact string that is hashed is also
        // sent, so the checker hashes identical bytes.
        String created = Instant.now().toString();
        try {
            message.setStringProperty("SBUS_AUTH_USER", username);
            message.setStringProperty("SBUS_AUTH_NONCE", Base64.getEncoder().encodeToString(nonce));
            message.setStringProperty("SBUS_AUTH_TIMESTAMP", created);
            message.setStringProperty("SBUS_AUTH_DIGEST", digest(nonce, created, password));
        } catch (JMSException ex) {
            // Rethrown as Spring's unchecked JmsException, so callers need no throws clause.
            throw JmsUtils.convertJmsAccessException(ex);
        }
    }

    public static String getUsername(Message message) {
        try {
            return message.getStringProperty("SBUS_AUTH_USER");
        } catch (JMSException ex) {
            throw JmsUtils.convertJmsAccessException(ex);
        }
    }

    /**
     * @return whether the message's digest matches the one computed with the given password
     */
    public static boolean checkSigning(String password, Message message) {
        try {
            String nonce = message.getStringProperty("SBUS_AUTH_NONCE");
            String created = message.getStringProperty("SBUS_AUTH_TIMESTAMP");
            String digest = message.getStringProperty("SBUS_AUTH_DIGEST");
            // A message that lacks any of the three properties counts as not signed; this is
            // reported as false, not as an error.
            if (nonce == null || created == null || digest == null) {
                return false;
            }
            // The nonce is hashed as decoded bytes, matching signMessage, which hashed the raw
            // bytes before encoding them.
            String expected = digest(Base64.getDecoder().decode(nonce), created, password);
            // MessageDigest.isEqual compares the two digests in time that does not depend on where
            // they first differ.
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                    digest.getBytes(StandardCharsets.UTF_8));
        } catch (JMSException ex) {
            throw JmsUtils.convertJmsAccessException(ex);
        } catch (IllegalArgumentException ex) {
            // nonce is no Base64
            return false;
        }
    }

    /**
     * Hashes in a fixed order: the nonce bytes, then the UTF-8 timestamp, then the UTF-8 password.
     * The signer and the checker must keep the same order, and the password must not be null.
     */
    private static String digest(byte[] nonce, String created, String password) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(nonce);
            sha1.update(created.getBytes(StandardCharsets.UTF_8));
            sha1.update(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha1.digest());
        } catch (NoSuchAlgorithmException ex) {
            // Every Java platform is required to provide SHA-1, so this branch is not expected to
            // run.
            throw new IllegalStateException(ex);
        }
    }

}
