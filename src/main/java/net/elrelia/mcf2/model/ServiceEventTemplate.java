/*
 * Creates the events that answer a received object, either from a JAXB element or from raw XML
 * with service name and version, and exposes its correlation ID and event destination.
 */
package net.elrelia.mcf2.model;

import javax.xml.bind.JAXBElement;

/**
 * Creates events for a received service object.
 */
public interface ServiceEventTemplate {
	
	public ServiceEvent<JAXBElement<?>> createEvent(JAXBElement<?> answer);
	
	public ServiceEvent<String> createEvent(String serviceName, String serviceVersion, String xml);
	
	public String getCorrelationID();
	
	public String getEventTo();
}
