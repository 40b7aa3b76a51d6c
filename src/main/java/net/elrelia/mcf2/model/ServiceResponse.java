package net.elrelia.mcf2.model;

import javax.jms.Message;

/**
 * A response (or an incoming endpoint object) of a JMS service.
 * 
 * @param <T>
 *            the payload type (String for XML, a JAXB object otherwise)
 */
public interface ServiceResponse<T> {
	
	public T getPayload();
	
	public String getSchema();
	
	public void setSchema(String schema);
	
	public void setJavaPackage(String javaPackage);
	
	/**
	 * 0 means no time limit.
	 */
	public long getTimeToLive();
	
	public void setTimeToLive(long timeToLive);
	
	/**
	 * @return the JMS message this object was read from
	 */
	public Message getIncomingMessage();
	
	public String getCorrelationID();
	
	public String getEventTo();
	
	public void setEventTo(String eventTo);
}
