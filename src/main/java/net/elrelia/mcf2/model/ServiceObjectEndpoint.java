package net.elrelia.mcf2.model;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.Message;
import javax.xml.bind.JAXBElement;

/**
 * Interface to handle every <code>Endpoint</code> type.
 * 
 * @param <T>
 *            a JAXB object
 */
public interface ServiceObjectEndpoint<T> extends ServiceResponse<T> {
	
	/**
	 * creates a Response returning <code>JAXBElement<?></code>
	 * 
	 * @param element
	 *            the response content
	 * @return a filled <code>ServiceObject</code>
	 */
	public ServiceResponse<JAXBElement<?>> createResponse(JAXBElement<?> element);
	
	/**
	 * creates a Response returning <code>String</code>
	 * 
	 * @param serviceName
	 *            the service name of the response
	 * @param serviceVersion
	 *            the service version of the response
	 * @param xml
	 *            <code>String</code> containing an XML.
	 * @return a filled <code>ServiceObject</code>
	 */
	public ServiceResponse<String> createResponse(String serviceName, String serviceVersion, String xml);
	
	/**
	 * creates a template for an <code>Event</code>.
	 * 
	 * @return a filled <code>EventTemplate</code>
	 */
	public ServiceEventTemplate createEventTemplate();
	
	public String getXml();
	
	public String getMessageID();
	
	/**
	 * Declared to throw IllegalStateException, so callers must be prepared for it.
	 */
	public String getMessageProperty(String key) throws IllegalStateException;
	
	public String getEventTo();
	
	public String getServiceOriginator();
	
	public long getDeliveryCount();
	
	/**
	 * Redeclared with the same signature as in ServiceResponse.
	 */
	@Override
	public long getTimeToLive();
	
	@Override
	public void setTimeToLive(long timeToLive);
	
	public long getExpiration();
	
	/**
	 * returns the original JMS message (if available) received by the
	 * <code>ServiceFilter</code>.
	 * 
	 * @return received JMS message
	 */
	@Override
	public Message getIncomingMessage() throws IllegalStateException;
	
	/**
	 * @return appMonDetails stored in this endpoint as
	 *         <code>AppMonDetailsType</code>.
	 */
	public AppMonDetailsType getAppMonDetails();
}
