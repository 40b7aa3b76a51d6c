package net.elrelia.mcf2.model;

/**
 * A request to send to a JMS service.
 * 
 * @param <T>
 *            the payload type (String for XML, a JAXB object otherwise)
 */
public interface ServiceRequest<T> {
	
	public T getPayload();
	
	public String getCorrelationID();
	
	public void setCorrelationID(String correlationID);
	
	public String getEventTo();
	
	public void setEventTo(String eventTo);
	
	/**
	 * 0 means no time limit.
	 */
	public long getTimeToLive();
	
	public void setTimeToLive(long timeToLive);
	
	/**
	 * JMS priority, 0 (lowest) to 9 (highest).
	 */
	public int getPriority();
	
	public void setPriority(int priority);
	
	public String getReplyTo();
	
	public void setReplyTo(String replyTo);
}
