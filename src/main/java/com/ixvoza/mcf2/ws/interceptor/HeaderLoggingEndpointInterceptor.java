/*
 * Spring-WS endpoint interceptor that writes the SOAP header of the request, the response and any
 * fault to the debug log. Each handle method checks its own flag and isLogEnabled, gets the header
 * as a Source with getHeaderSource, turns it into text with DocumentUtils.convertSource and passes
 * it to logMessage. Every handler returns true, so the interceptor chain and the endpoint carry
 * on. The three flags default to true and are set through setters whose names leave out the word
 * Header.
 */
package com.ixvoza.mcf2.ws.interceptor;

import com.ixvoza.mcf2.ws.utils.DocumentUtils;

import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.xml.transform.TransformerObjectSupport;

/**
 * Endpoint interceptor that trace header before and after the payload
 * processing of the endpoint.
 */
public class HeaderLoggingEndpointInterceptor extends TransformerObjectSupport
                                              implements
                                                  EndpointInterceptor {

    private static final Log log = LogFactory.getLog(HeaderLoggingEndpointInterceptor.class);

    /**
     * A false flag switches off its kind of message, but a true flag still needs isLogEnabled to
     * be true before anything is written.
     */
    private boolean logRequestHeader = true;
    private boolean logResponseHeader = true;
    private boolean logFaultHeader = true;

    public void setLogRequest(boolean logRequestHeader) {
        this.logRequestHeader = logRequestHeader;
    }

    public void setLogResponse(boolean logResponseHeader) {
        this.logResponseHeader = logResponseHeader;
    }

    public void setLogFault(boolean logFaultHeader) {
        this.logFaultHeader = logFaultHeader;
    }

    public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception {
        if (logRequestHeader && isLogEnabled()) {
            // A failure while reading or converting the header is caught here and reported only at
            // debug level, so header logging cannot stop the request.
            try {
                logMessage("\nRequestHeader:\n" + DocumentUtils.convertSource(getHeaderSource(messageContext.getRequest())));
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("log source failed", ex);
                }
            }
        }
        // Returning true lets Spring-WS pass the request on to the next interceptor and then the
        // endpoint.
        return true;
    }

    public boolean handleResponse(MessageContext messageContext, Object endpoint) throws Exception {
        if (logResponseHeader && isLogEnabled()) {
            try {
                logMessage("\nResponseHeader:\n" + DocumentUtils.convertSource(getHeaderSource(messageContext.getResponse())));
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("log source failed", ex);
                }
            }
        }
        return true;
    }

    public boolean handleFault(MessageContext messageContext, Object endpoint) throws Exception {
        if (logFaultHeader && isLogEnabled()) {
            try {
                // The fault header is read from the response, because Spring-WS places a SOAP
                // fault in the response message.
                logMessage("\nFaultHeader:\n" + DocumentUtils.convertSource(getHeaderSource(messageContext.getResponse())));
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("log source failed", ex);
                }
            }
        }
        return true;
    }

    public void afterCompletion(MessageContext messageContext, Object endpoint, Exception ex) throws Exception {
        /* not necessary to implement */
    }

    protected Source getHeaderSource(WebServiceMessage message) {
        // Gives null for a missing or non-SOAP message and for a message without a header; the
        // handlers pass that null to convertSource inside their try block.
        if (message == null || !(message instanceof SoapMessage)) {
            return null;
        }

        SoapMessage soapMessage = (SoapMessage) message;

        SoapHeader header = soapMessage.getSoapHeader();
        if (header == null) {
            return null;
        }

        return header.getSource();
    }

    /**
     * Template method for logging the message.
     */
    protected void logMessage(String message) {
        log.debug(message);
    }

    /**
     * Template method for deciding if most of the logging code is
     * executed.
     */
    protected boolean isLogEnabled() {
        // The default ties all header logging to the debug level of this class's logger;
        // overriding this together with logMessage sends the output elsewhere.
        return log.isDebugEnabled();
    }

}
