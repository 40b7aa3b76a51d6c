package net.elrelia.mcf2.model.internal;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBElement;

/**
 * Jaxb-basierter EndpointService
 * 
 */
public class ServiceObjectEndpointJaxbImpl extends ServiceObjectEndpointImpl<JAXBElement<?>>{
	private static final long serialVersionUID = 7629410625035789282L;

	public ServiceObjectEndpointJaxbImpl(final TextMessage incomingMessage, final JAXBElement<?> jaxbPayload)
		throws JMSException
	{
		super(incomingMessage, jaxbPayload);
	}
	
	/**
	 * Goes through getJaxb, so it throws IllegalStateException when no JAXB payload is held,
	 * e.g. after deserialization.
	 */
	public JAXBElement<?> getPayload() {
		return getJaxb();
	}

    /**
     * Always throws; these details exist only for SOAP over JMS.
     */
    @Deprecated
    public AppMonDetailsType getAppMonDetails() {
        throw new UnsupportedOperationException("SOAP over JMS only");
    }
}
