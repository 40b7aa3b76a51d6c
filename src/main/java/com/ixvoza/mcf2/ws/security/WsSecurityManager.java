package com.ixvoza.mcf2.ws.security;

import java.util.Collections;
import java.util.Map;

/**
 * Security configuration of SOAP over JMS, set up as a bean.
 * <ul>
 * <li>client side: the endpoint name this side signs with, and per outgoing operation the
 * password to sign with (an operation with a password is a secure operation);</li>
 * <li>service side: per incoming SOAP action the known user names and their passwords.</li>
 * </ul>
 */
public class WsSecurityManager {

    private String endpointName;

    private Map<String, String> clientPasswords = Collections.emptyMap();

    private Map<String, Map<String, String>> authConfigs = Collections.emptyMap();

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    /**
     * @param clientPasswords operation name to password
     */
    public void setClientPasswords(Map<String, String> clientPasswords) {
        this.clientPasswords = clientPasswords;
    }

    /**
     * @param authConfigs SOAP action to (user name to password)
     */
    public void setAuthConfigs(Map<String, Map<String, String>> authConfigs) {
        this.authConfigs = authConfigs;
    }

    public boolean isSecureOperation(String operationName) {
        return clientPasswords.containsKey(operationName);
    }

    public String getClientPassword(String operationName) {
        return clientPasswords.get(operationName);
    }

    public boolean containsAuthConfig(String soapAction) {
        return authConfigs.containsKey(soapAction);
    }

    /**
     * @return the user's password for the action, or null for an unknown user
     */
    public String getPassword(String soapAction, String username) {
        Map<String, String> users = authConfigs.get(soapAction);
        return users == null ? null : users.get(username);
    }

}
