/*
 * An XML-payload response that also counts as an event. The constructor passes service name,
 * version and XML to ServiceResponseXml, and the correlation ID stays null until setCorrelationID
 * is called.
 */
package net.elrelia.mcf2.model.impl;

import net.elrelia.mcf2.model.ServiceEvent;

/**
 * Event fuer JMS mit XML als Payload.
 */
public class ServiceEventXml extends ServiceResponseXml implements ServiceEvent<String>
{
	private String correlationID;


	public ServiceEventXml(final String serviceName,
		final String serviceVersion,
		final String xmlPayload)
	{
		super(serviceName, serviceVersion, xmlPayload);
	}


	@Override
	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}
}
