/*
 * Spring-WS endpoint interceptor that logs the SOAP body payload of requests, responses and faults
 * at debug level. Each handler checks its flag and isLogEnabled, gets the payload Source through
 * getSource, converts it with DocumentUtils.convertSource and hands the text to logMessage. It
 * returns true so processing continues. It works like the header interceptor in this package but
 * reads getPayloadSource instead of the SOAP header.
 */
package com.ixvoza.mcf2.ws.interceptor;

import com.ixvoza.mcf2.ws.utils.DocumentUtils;

import javax.xml.transform.Source;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.xml.transform.TransformerObjectSupport;

/**
 * Logs the payload of the request, response and fault messages.
 */
public class PayloadLoggingEndpointInterceptor extends TransformerObjectSupport
                                               implements
                                                   EndpointInterceptor {

    private static final Log log = LogFactory.getLog(PayloadLoggingEndpointInterceptor.class);

    private boolean logRequest = true;
    private boolean logResponse = true;
    private boolean logFault = true;

    public void setLogRequest(boolean logRequest) {
        this.logRequest = logRequest;
    }

    public void setLogResponse(boolean logResponse) {
        this.logResponse = logResponse;
    }

    public void setLogFault(boolean logFault) {
        this.logFault = logFault;
    }

    public boolean handleRequest(MessageContext messageContext, Object endpoint) throws Exception {
        if (logRequest && isLogEnabled()) {
            // Any exception from reading or converting the payload, including one caused by a null
            // request, is caught here and reported only when debug is on, so it does not reach the
            // endpoint.
            try {
                logMessage("\nRequest:\n" + DocumentUtils.convertSource(getSource(messageContext.getRequest())));
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("log source failed", ex);
                }
            }
        }
        return true;
    }

    public boolean handleResponse(MessageContext messageContext, Object endpoint) throws Exception {
        if (logResponse && isLogEnabled()) {
            try {
                logMessage("\nResponse:\n" + DocumentUtils.convertSource(getSource(messageContext.getResponse())));
            } catch (Exception ex) {
                if (log.isDebugEnabled()) {
                    log.debug("log source failed", ex);
                }
            }
        }
        return true;
    }

    public boolean handleFault(MessageContext messageContext, Object endpoint) throws Exception {
        if (logFault && isLogEnabled()) {
            try {
                // Faults are logged from the response message, because Spring-WS keeps the fault
                // there.
                logMessage("\nFault:\n" + DocumentUtils.convertSource(getSource(messageContext.getResponse())));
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

    protected Source getSource(WebServiceMessage message) {
        // Unlike the header variant, this has no null check; a null message throws here, and the
        // calling handler's catch block absorbs the exception.
        return message.getPayloadSource();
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
        // The handler checks and the default logMessage use the same class logger, so enabling
        // debug for this class turns on all three kinds of payload output, still subject to the
        // flags.
        return log.isDebugEnabled();
    }

}
