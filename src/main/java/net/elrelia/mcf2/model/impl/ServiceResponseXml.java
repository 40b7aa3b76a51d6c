package net.elrelia.mcf2.model.impl;

import net.elrelia.mcf2.model.internal.ServiceResponseBase;

/**
 * Response fuer JMS mit XML als Payload.
 * 
 * Die JavaPackage, Schema und TimeToLive werden nicht gesetzt
 * und muessen im eigenen Code gesetzt werden.
 * 
 */
public class ServiceResponseXml extends ServiceResponseBase<String>
{
	private String xmlPayload;


	public ServiceResponseXml(final String serviceName,
		final String serviceVersion,
		final String xmlPayload)
	{
		super(serviceName, serviceVersion);
		// Only null is rejected; an empty string is accepted. Name and version may also be empty
		// here.
		if (xmlPayload == null) {
			throw new IllegalArgumentException("XML is null.");
		}
		this.xmlPayload = xmlPayload;
	}


	public String getPayload()
	{
		return xmlPayload;
	}
}
