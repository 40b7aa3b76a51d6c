/*
 * Carries an XML string as the payload of an outgoing JMS request; the base constructor first
 * demands a non-empty service name and version, then the payload must be non-null and non-empty.
 */
package net.elrelia.mcf2.model.impl;

import net.elrelia.mcf2.model.internal.ServiceObjectBase;

/**
 * Wrapper zum Versenden eines JMS Requests mit XML Payload.
 * 
 */
public class ServiceRequestXml extends ServiceObjectBase<String>
{
	private static final long serialVersionUID = 7625171596089957342L;

	private String xmlPayload;


	public ServiceRequestXml(final String serviceName,
		final String serviceVersion,
		final String xmlPayload)
	{
		super(serviceName, serviceVersion);
		if (xmlPayload == null) {
			throw new IllegalArgumentException("XML is null.");
		}
		if (xmlPayload.length() == 0) {
			throw new IllegalArgumentException("XML is empty.");
		}
		this.xmlPayload = xmlPayload;
	}


	public String getPayload()
	{
		return xmlPayload;
	}

	/**
	 * Makes the protected base setter public so callers can attach a Java package.
	 */
	public void setJavaPackage(String javaPackage) {
		super.setJavaPackage(javaPackage);
	}
}
