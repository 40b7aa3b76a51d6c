/*
 * Holds the attributes of an outgoing response: service name and version, schema, Java package,
 * priority, time-to-live and event target. Priority and time-to-live are range-checked as in the
 * request base class, and setEventTo rejects null. A response carries no incoming message, so
 * getIncomingMessage, getCorrelationID and getSbusCorrelationID always throw
 * UnsupportedOperationException.
 */
package net.elrelia.mcf2.model.internal;

import javax.jms.Message;

import net.elrelia.mcf2.model.ServiceResponse;

public abstract class ServiceResponseBase<T> implements ServiceResponse<T>
{
	private String serviceName;
	private String serviceVersion;
	private String schema;
	private String javaPackage;
	/**
	 * 0 is read as no limit; setTimeToLive keeps the value at 0 or above.
	 */
	private long timeToLive = 0L; // Unlimited
	private int priority = Message.DEFAULT_PRIORITY; // Middle of the road!
    private String eventTo;


	public ServiceResponseBase() {
	}

	/**
	 * Only null is rejected here; empty name or version strings are accepted, unlike in the
	 * request base constructor.
	 */
	public ServiceResponseBase(String serviceName, String serviceVersion) {
		if (serviceName == null) {
			throw new IllegalArgumentException("ServiceName is null.");
		}
		if (serviceVersion == null) {
			throw new IllegalArgumentException("ServiceVersion is null.");
		}
		this.serviceName = serviceName;
		this.serviceVersion = serviceVersion;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public String getServiceVersion() {
		return this.serviceVersion;
	}

	public String getSchema() {
		return this.schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getJavaPackage() {
		return javaPackage;
	}

	public void setJavaPackage(String javaPackage) {
		this.javaPackage = javaPackage;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(final int priority) {
		if(priority < 0 || priority > 9) {
			throw new IllegalArgumentException("priority out of range: 0 <= priority <= 9");
		}
		this.priority = priority;
	}

	public long getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(final long timeToLive)
	{
		if (timeToLive < 0) {
			throw new IllegalArgumentException("timeToLive must be 0 or greater.");
		}
		this.timeToLive = timeToLive;
	}

	@Override
	public Message getIncomingMessage() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("No message available.");
	}

	/**
	 * Callers cannot get a correlation ID from a response; this always throws.
	 */
	@Override
	public String getCorrelationID() {
		throw new UnsupportedOperationException("No message available.");
	}

    /**
     * Get the EventTo - Name for the Service Event.
     * Default is <tt>null</tt>.
     */
    public String getEventTo() {
        return eventTo;
    }

    /**
     * Set the EventTo - Name for the Service Event.
     * Default is <tt>null</tt>.
     *
     * @param eventTo   The EventTo name
     */
    public void setEventTo(String eventTo) {
        // The field starts as null, but once set it cannot be reset to null through this setter.
        if (eventTo==null) {
            throw new IllegalArgumentException("null not allowed for eventTo.");
        }

        this.eventTo = eventTo;
    }

    public String getSbusCorrelationID() {
        throw new UnsupportedOperationException("No message available.");
    }

}
