package net.elrelia.mcf2.model.impl;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.internal.ServiceResponseBase;

/**
 * Response fuer JMS mit JAXB als Payload.
 * 
 * Die JavaPackage, Schema und TimeToLive werden nicht gesetzt
 * und muessen im eigenen Code gesetzt werden.
 *
 */
public class ServiceResponseJaxb extends ServiceResponseBase<JAXBElement<?>> {

	private JAXBElement<?> payload;


	/**
	 * Only the payload is checked. Schema, Java package and time to live keep their defaults until
	 * the caller sets them.
	 */
	public ServiceResponseJaxb(final JAXBElement<?> jaxbPayload) {
		if (jaxbPayload == null) {
			throw new IllegalArgumentException("Payload is null.");
		}
		this.payload = jaxbPayload;
	}


	public JAXBElement<?> getPayload() {
		return payload;
	}
}
