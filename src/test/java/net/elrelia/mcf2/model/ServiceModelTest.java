/*
 * Tests the model classes that wrap an incoming ActiveMQ text message: endpoint objects, the
 * responses, events and event templates they create, and ServiceConfigXml built from the
 * EndpointService annotation or from explicit values. The incoming helper gives every test the
 * same message ID and SBUS properties. Tests then change the message's correlation ID or
 * expiration to check how derived values follow.
 */
package net.elrelia.mcf2.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import net.elrelia.mcf2.model.internal.ServiceObjectEndpointJaxbImpl;
import net.elrelia.mcf2.model.internal.ServiceObjectEndpointXmlImpl;
import net.elrelia.mcf2.service.EndpointService;
import net.elrelia.mcf2.service.Service;

import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

public class ServiceModelTest {

	/**
	 * Supplies all three annotation values that ServiceConfigXml reads back as service name,
	 * schema and context.
	 */
	@EndpointService(serviceName = "Orders", schema = "orders.xsd", context = "org.example.orders")
	static class OrderService implements Service {
	}

	/**
	 * Declares two service names, which ServiceConfigXml is expected to refuse.
	 */
	@EndpointService(serviceName = { "a", "b" })
	static class TwoNamesService implements Service {
	}

	/**
	 * No JMS correlation ID is set here, so endpoints are expected to fall back to the message ID;
	 * the SBUS properties become service name, version and eventTo.
	 */
	private static ActiveMQTextMessage incoming(String text) throws Exception {
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText(text);
		message.setJMSMessageID("ID:test-1:1:1:1:1");
		message.setStringProperty("SBUS_Servicename", "Orders");
		message.setStringProperty("SBUS_Serviceversion", "1.0");
		message.setStringProperty("SBUS_EventTo", "OrderEvents");
		return message;
	}

	@Test
	public void endpointObjectFromIncomingTextMessage() throws Exception {
		ActiveMQTextMessage message = incoming("<order/>");
		ServiceObjectEndpointXmlImpl endpoint = new ServiceObjectEndpointXmlImpl(message);

		assertEquals("<order/>", endpoint.getPayload());
		assertEquals("ID:test-1:1:1:1:1", endpoint.getCorrelationID());
		// Building the endpoint also writes the message ID into the message's own JMS correlation
		// ID.
		assertEquals("ID:test-1:1:1:1:1", message.getJMSCorrelationID());
		assertEquals("Orders", endpoint.getServiceName());
		assertEquals("1.0", endpoint.getServiceVersion());
		assertEquals("OrderEvents", endpoint.getEventTo());
		assertSame(message, endpoint.getIncomingMessage());
		try {
			endpoint.getJaxb();
			fail("an XML endpoint has no JAXB payload");
		} catch (IllegalStateException expected) {
		}

		// An explicit correlation ID on the message takes precedence over the message ID.
		message.setJMSCorrelationID("corr-7");
		assertEquals("corr-7", new ServiceObjectEndpointXmlImpl(message).getCorrelationID());

		try {
			// ActiveMQ clamps priorities to 0..9; other providers pass them on
			new ServiceObjectEndpointXmlImpl(new ActiveMQTextMessage() {
				{
					setText("<order/>");
				}

				// Returning 12 directly bypasses the clamp, so the endpoint's own priority range
				// check is what rejects it.
				@Override
				public int getJMSPriority() {
					return 12;
				}
			});
			fail("priority 12 accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Empty text is rejected like an out-of-range priority.
			new ServiceObjectEndpointXmlImpl(incoming(""));
			fail("empty message accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void responseEventAndTemplateFromEndpointObject() throws Exception {
		ActiveMQTextMessage message = incoming("<order/>");
		// Leaves about 10000 ms until expiry when the response is created.
		message.setJMSExpiration(System.currentTimeMillis() + 10000);
		JAXBElement<String> payload = new JAXBElement<String>(new QName("urn:test", "order"), String.class, "o-1");
		ServiceObjectEndpointJaxbImpl endpoint = new ServiceObjectEndpointJaxbImpl(message, payload);
		endpoint.setSchema("orders.xsd");
		endpoint.setJavaPackage("org.example.orders");

		ServiceResponse<JAXBElement<?>> response = endpoint.createResponse(payload);
		assertSame(payload, response.getPayload());
		assertEquals("orders.xsd", response.getSchema());
		long timeToLive = response.getTimeToLive();
		// With at most 10000 ms remaining, the accepted range of 60000 to 70000 expects the
		// remaining time plus about 60000 ms.
		assertTrue("time to live " + timeToLive, timeToLive > 60000 && timeToLive <= 70000);

		// An expiration of 0 means no expiry, and the response then gets a time to live of 0.
		message.setJMSExpiration(0);
		assertEquals(0, endpoint.createResponse("Orders", "1.0", "<ok/>").getTimeToLive());

		// Events inherit the incoming correlation ID and eventTo.
		ServiceEvent<JAXBElement<?>> event = endpoint.createEvent(payload);
		assertEquals("ID:test-1:1:1:1:1", event.getCorrelationID());
		assertEquals("OrderEvents", event.getEventTo());

		// The template keeps the correlation ID and eventTo, so events created from it later with
		// XML payloads still carry them.
		ServiceEventTemplate template = endpoint.createEventTemplate();
		ServiceEvent<String> xmlEvent = template.createEvent("OrderCreated", "1.0", "<created/>");
		assertEquals("<created/>", xmlEvent.getPayload());
		assertEquals("ID:test-1:1:1:1:1", xmlEvent.getCorrelationID());
		assertEquals("OrderEvents", xmlEvent.getEventTo());
		assertEquals("ID:test-1:1:1:1:1", template.getCorrelationID());
	}

	@Test
	public void serviceConfigFromEndpointServiceAnnotation() {
		OrderService service = new OrderService();
		ServiceConfigXml config = new ServiceConfigXml(service);
		assertEquals("Orders", config.getServiceName());
		assertEquals("orders.xsd", config.getSchema());
		assertEquals("org.example.orders", config.getContext());
		assertSame(service, config.getServiceImpl());

		// Both a service with two names and an anonymous service with no annotation must be
		// refused.
		for (Service refused : new Service[] { new TwoNamesService(), new Service() {
		} }) {
			try {
				new ServiceConfigXml(refused);
				fail("accepted " + refused);
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			new ServiceConfigXml("Orders", "", "ctx");
			fail("empty schema accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void isIdenticalComparesSchemaContextAndServiceOnly() {
		OrderService service = new OrderService();
		ServiceConfigXml annotated = new ServiceConfigXml(service);

		// The service name is not compared, so a different name still counts as identical.
		assertTrue(annotated.isIdentical(new ServiceConfigXml("Other", "orders.xsd", "org.example.orders")));
		// Configs with only a name set have no schema, context or service, so they match each
		// other.
		assertTrue(new ServiceConfigXml("A").isIdentical(new ServiceConfigXml("B")));
		assertFalse(annotated.isIdentical(new ServiceConfigXml("Orders")));
		assertFalse(annotated.isIdentical(new ServiceConfigXml("Orders", "orders.xsd", "other")));
		// A second OrderService instance differs, so the service is compared per object, not per
		// class.
		assertFalse(annotated.isIdentical(new ServiceConfigXml("Orders", "orders.xsd", "org.example.orders",
				new OrderService())));
		try {
			// A null argument throws NullPointerException rather than returning false.
			annotated.isIdentical(null);
			fail("null accepted");
		} catch (NullPointerException expected) {
		}
	}
}
