/*
 * A JAXB-payload response that also counts as an event. It adds its own correlation ID field,
 * which getCorrelationID returns and which stays null until setCorrelationID is called.
 */
package net.elrelia.mcf2.model.impl;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.ServiceEvent;

/**
 * Event fuer JMS mit JAXB als Payload.
 */
public class ServiceEventJaxb extends ServiceResponseJaxb implements ServiceEvent<JAXBElement<?>> {

	private String correlationID;


	public ServiceEventJaxb(final JAXBElement<?> jaxbPayload) {
		super(jaxbPayload);
	}


	@Override
	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}
}
