/*
 * Keeps a reference to an endpoint object and forwards each call to it, so events built later
 * still get that endpoint's schema, Java package, correlation ID and event target.
 */
package net.elrelia.mcf2.model.internal;

import java.io.Serializable;

import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.ServiceEvent;
import net.elrelia.mcf2.model.ServiceEventTemplate;

/**
 * Template zum Erstellen von Events zu einem Service-Objekt.
 */
public class ServiceEventTemplateImpl implements ServiceEventTemplate, Serializable {
	private static final long serialVersionUID = -8219240787778797862L;
	/**
	 * Only the reference is held, so later changes to the endpoint's correlation ID or event
	 * target show up in events created afterwards.
	 */
	private ServiceObjectEndpointImpl<?> serviceObject;

	public ServiceEventTemplateImpl(ServiceObjectEndpointImpl<?> serviceObject) {
		this.serviceObject = serviceObject;
	}


	public ServiceEvent<JAXBElement<?>> createEvent(JAXBElement<?> answer) {
		return serviceObject.createEvent(answer);
	}

	public ServiceEvent<String> createEvent(String serviceName, String serviceVersion, String xml) {
		return serviceObject.createEvent(serviceName, serviceVersion, xml);
	}

	public String getCorrelationID() {
		return serviceObject.getCorrelationID();
	}

	public String getEventTo() {
		return serviceObject.getEventTo();
	}
}
