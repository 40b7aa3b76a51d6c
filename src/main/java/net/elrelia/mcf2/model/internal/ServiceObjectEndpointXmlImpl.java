/*
 * Endpoint request whose payload is the raw text of an incoming JMS TextMessage; getPayload
 * returns that text, and getAppMonDetails always throws UnsupportedOperationException.
 */
package net.elrelia.mcf2.model.internal;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.JMSException;
import javax.jms.TextMessage;

/**
 * XML-basierter EndpointService
 * 
 */
public class ServiceObjectEndpointXmlImpl extends ServiceObjectEndpointImpl<String> {
	private static final long serialVersionUID = -687865247801132599L;

	public ServiceObjectEndpointXmlImpl(final TextMessage incomingMessage)
		throws JMSException
	{
		super(incomingMessage);
	}
	
	/**
	 * Not null once constructed, since the constructor already rejected null or empty text.
	 */
	public String getPayload() {
		return getXml();
	}

    @Deprecated
    public AppMonDetailsType getAppMonDetails() {
        throw new UnsupportedOperationException("SOAP over JMS only");
    }
}
