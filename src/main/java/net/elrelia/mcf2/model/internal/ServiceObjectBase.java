/*
 * Holds the routing and delivery attributes shared by request messages and endpoint objects:
 * service name and version, correlation IDs, reply and event targets, priority, time-to-live,
 * expiration and delivery count. Only the two-argument constructor, setTimeToLive and setPriority
 * validate input; the other setters store whatever they get, including null. Subclasses add the
 * payload and may widen setJavaPackage.
 */
package net.elrelia.mcf2.model.internal;

import java.io.Serializable;

import javax.jms.Message;

import net.elrelia.mcf2.model.ServiceRequest;

/**
 * Basis fuer Request Messages und Endpoint-Objekte.
 * 
 */
public abstract class ServiceObjectBase<T> implements Serializable, ServiceRequest<T>
{
	private static final long serialVersionUID = 2825301853197211440L;

	private String serviceName;
	private String serviceVersion;
	private String javaPackage;
	private String correlationID;
	private String serviceOriginator;
	/**
	 * 0 means no time limit; setTimeToLive keeps the value at 0 or above.
	 */
	private long timeToLive = 0L; // Unlimited
	private long expiration; // Not set by default
	/**
	 * Message.DEFAULT_PRIORITY is 4 in JMS, the middle of the 0..9 range.
	 */
	private int priority = Message.DEFAULT_PRIORITY; // Middle of the road!
	private long deliveryCount;
	private String replyTo;
	private String eventTo;
	private String sbusCorrelationID;


	/**
	 * Leaves name and version null; subclasses using it fill them later through the setters.
	 */
	public ServiceObjectBase() {
	}

	/**
	 * Name and version must both be non-null and non-empty, checked in this order, so a null name
	 * is reported before any problem with the version.
	 */
	public ServiceObjectBase(final String serviceName,
								final String serviceVersion)
		throws IllegalArgumentException
	{
		if (serviceName == null) {
			throw new IllegalArgumentException("ServiceName is null.");
		}
		if (serviceName.length() == 0) {
			throw new IllegalArgumentException("ServiceName is empty.");
		}
		if (serviceVersion == null) {
			throw new IllegalArgumentException("ServiceVersion is null.");
		}
		if (serviceVersion.length() == 0) {
			throw new IllegalArgumentException("ServiceVersion is empty.");
		}
		this.serviceName = serviceName;
		this.serviceVersion = serviceVersion;
	}

	@Override
	public String getCorrelationID() {
		return correlationID;
	}

	@Override
	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}


	@Override
	public String getEventTo() {
		return eventTo;
	}

	@Override
	public void setEventTo(String eventTo) {
		this.eventTo = eventTo;
	}
	
	public String getServiceOriginator()
	{
		return serviceOriginator;
	}

	public void setServiceOriginator(String serviceOriginator) {
		this.serviceOriginator = serviceOriginator;
	}
	
	
	@Override
	public long getTimeToLive()
	{
		return timeToLive;
	}

	@Override
	public void setTimeToLive(final long timeToLive) throws IllegalArgumentException
	{
		// Zero is accepted and keeps its unlimited meaning; a negative value throws and leaves the
		// old value in place.
		if (timeToLive < 0) {
			throw new IllegalArgumentException("timeToLive must be 0 or greater.");
		}
		this.timeToLive = timeToLive;
	}

	public long getExpiration() {
		return expiration;
	}

	public void setExpiration(final long expiration) {
		this.expiration = expiration;
	}

	@Override
	public int getPriority() {
		return priority;
	}

	@Override
	public void setPriority(final int priority) throws IllegalArgumentException {
		// Matches the JMS priority range: 10 or -1 throws, while 0 and 9 are stored.
		if(priority < 0 || priority > 9) {
			throw new IllegalArgumentException("priority out of range: 0 <= priority <= 9");
		}
		this.priority = priority;
	}

	@Override
	public String getReplyTo() {
		return replyTo;
	}

	@Override
	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public long getDeliveryCount()
	{
		return deliveryCount;
	}

	public void setDeliveryCount(final long deliveryCount)
	{
		this.deliveryCount = deliveryCount;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public void setServiceName(final String serviceName)
	{
		this.serviceName = serviceName;
	}

	public String getServiceVersion()
	{
		return serviceVersion;
	}

	public void setServiceVersion(final String serviceVersion)
	{
		this.serviceVersion = serviceVersion;
	}
	
	public String getJavaPackage() {
		return javaPackage;
	}

	/**
	 * Protected so only subclasses can set it; some subclasses override it as public.
	 */
	protected void setJavaPackage(final String javaPackage) {
		this.javaPackage = javaPackage;
	}
	

	public void setSbusCorrelationID(String sbusCorrelationID) {
		this.sbusCorrelationID = sbusCorrelationID;
	}

	public String getSbusCorrelationID() {
		return sbusCorrelationID;
	}

}
