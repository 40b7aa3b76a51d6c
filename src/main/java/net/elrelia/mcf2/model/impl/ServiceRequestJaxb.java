/*
 * Wraps a JAXB element as the payload of an outgoing JMS request, together with the schema and
 * Java package it was bound with. Both constructors funnel into initInstance, which rejects a null
 * payload, schema or package with IllegalArgumentException before any field is set. Neither calls
 * the two-argument base constructor, so service name and version stay null.
 */
package net.elrelia.mcf2.model.impl;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.ServiceConfigXml;
import net.elrelia.mcf2.model.internal.ServiceObjectBase;

/**
 * Wrapper zum Versenden eines JMS Requests mit JAXB Payload.
 * 
 */
public class ServiceRequestJaxb extends ServiceObjectBase<JAXBElement<?>>
{
	private static final long serialVersionUID = 7625171596089957342L;

	private JAXBElement<?> jaxbPayload;
	private String schema;


	public ServiceRequestJaxb(final JAXBElement<?> jaxbPayload, final ServiceConfigXml serviceConfigXml)
		throws IllegalArgumentException
	{
		if (jaxbPayload == null) {
			throw new IllegalArgumentException("Payload is null.");
		}
		if (serviceConfigXml == null) {
			throw new IllegalArgumentException("ServiceConfigXml is null.");
		}
		// Schema and package are read from the config object; the package is stored through the
		// base class's protected setter.
		initInstance(jaxbPayload, serviceConfigXml.getSchema(), serviceConfigXml.getContext());
	}

	public ServiceRequestJaxb(final JAXBElement<?> jaxbPayload,
		final String schema,
		final String javaPackage)
		throws IllegalArgumentException
	{
		initInstance(jaxbPayload, schema, javaPackage);
	}

	// Utility-Methode fuer Konstruktoren
	private void initInstance(final JAXBElement<?> jaxbPayload,
		final String schema,
		final String javaPackage)
		throws IllegalArgumentException
	{
		if (jaxbPayload == null) {
			throw new IllegalArgumentException("Payload is null.");
		}
		if (schema == null) {
			throw new IllegalArgumentException("Schema is null.");
		}
		if (javaPackage == null) {
			throw new IllegalArgumentException("JavaPackage is null.");
		}
		this.jaxbPayload = jaxbPayload;
		this.schema = schema;
		setJavaPackage(javaPackage);
	}


	public JAXBElement<?> getPayload()
	{
		return jaxbPayload;
	}

	public String getSchema()
	{
		return schema;
	}

	/**
	 * Always throws, so the originator has to be carried inside the JAXB object itself and the
	 * base field stays unset for this type.
	 */
	public void setServiceOriginator(final String serviceOriginator) {
		throw new UnsupportedOperationException("set the value directly at the JAXB object");
	}
}
