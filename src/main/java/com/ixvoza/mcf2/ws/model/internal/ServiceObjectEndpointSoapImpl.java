/*
 * Endpoint-side service object for SOAP calls, built from either an incoming JMS TextMessage or a
 * Spring-WS WebServiceMessage. It holds the payload and optional AppMon details. Only the JMS
 * constructors set the SBUS correlation ID. The AppMon variants call the two-argument constructors
 * and then store the details, which stay null otherwise.
 */
package com.ixvoza.mcf2.ws.model.internal;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import net.elrelia.mcf2.model.internal.ServiceObjectEndpointImpl;

import org.springframework.util.StringUtils;
import org.springframework.ws.WebServiceMessage;

public class ServiceObjectEndpointSoapImpl extends ServiceObjectEndpointImpl<Object> {

    private static final long serialVersionUID = 1219447102480192348L;

    private Object payload;
    private AppMonDetailsType appMonDetails;

    public ServiceObjectEndpointSoapImpl(TextMessage incomingMessage, Object payload) throws JMSException {
        super(incomingMessage);
        this.payload = payload;
        
        // Set SbusCorrelationID from SBUS_CorrelationID, falling back to the MessageID
        String sbusCorrelationID = incomingMessage.getStringProperty("SBUS_CorrelationID");
        // hasText treats null, empty and whitespace-only values as absent; for example, a property
        // of " " falls back to getMessageID().
        if (StringUtils.hasText(sbusCorrelationID)) {
            setSbusCorrelationID(sbusCorrelationID);
        } else {
            setSbusCorrelationID(getMessageID());
        }
    }

    public ServiceObjectEndpointSoapImpl(TextMessage incomingMessage, Object payload, AppMonDetailsType appMonDetails) throws JMSException {
        this(incomingMessage, payload);
        this.appMonDetails = appMonDetails;
    }

    /**
     * No SBUS correlation ID is set on this path, and the payload is stored without a null check.
     */
    public ServiceObjectEndpointSoapImpl(WebServiceMessage webServiceMessage, Object payload) {
        super(webServiceMessage);
        this.payload = payload;
    }

    public ServiceObjectEndpointSoapImpl(WebServiceMessage webServiceMessage, Object payload, AppMonDetailsType appMonDetails) {
        this(webServiceMessage, payload);
        this.appMonDetails = appMonDetails;
    }

    @Override
    public Object getPayload() {
        return payload;
    }

    @Override
    public AppMonDetailsType getAppMonDetails() {
        return appMonDetails;
    }

}
