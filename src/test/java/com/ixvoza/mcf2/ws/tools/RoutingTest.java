/*
 * Exercises dispatch paths beyond a plain SOAP-action lookup. It runs against the example wiring,
 * SoapOverJmsTest's operations and a fallback registry, all in one context started once per class.
 * Responses are put straight onto queues with JmsTemplate, typed "Response" with service name X,
 * and the operation registered as "response~X" records them. An unreadable response is watched
 * through its own transacted container. Unregistered actions go through the fallback registry.
 * Requests built by withAppMonHeader reach the dispatcher through MockWebServiceClient without
 * JMS, carrying AppMon in the SOAP header.
 */
package com.ixvoza.mcf2.ws.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixvoza.mcf2.example.EchoRequest;
import com.ixvoza.mcf2.example.EchoResponse;
import com.ixvoza.mcf2.example.ExampleConfig;
import com.ixvoza.mcf2.ws.model.impl.ServiceResponseSoap;
import com.ixvoza.mcf2.ws.model.internal.SoapFallbackRegistry;
import com.ixvoza.mcf2.ws.service.GenericSoapOperation;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.ObjectFactory;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.BytesMessage;
import javax.jms.ConnectionFactory;
import javax.jms.Message;
import javax.jms.Session;
import javax.xml.bind.JAXBContext;

import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.listener.MCFMessageListenerAdapter;
import net.elrelia.mcf2.listener.MCFMessageListenerContainer;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;

import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.SessionAwareMessageListener;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.ws.context.DefaultMessageContext;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.soap.server.SoapMessageDispatcher;
import org.springframework.ws.test.server.MockWebServiceClient;
import org.springframework.ws.test.server.RequestCreator;
import org.springframework.xml.transform.StringSource;
import org.springframework.xml.transform.TransformerHelper;

/**
 * Routing beyond the SOAP action: responses by service name, the fallback registry and
 * a transport other than JMS.
 */
public class RoutingTest {

	/**
	 * The single %s takes the echo text; it is used both inside ENVELOPE for JMS tests and as a
	 * bare payload for MockWebServiceClient.
	 */
	static final String ECHO_XML = "<e:echoRequest xmlns:e=\"urn:mcf2:example\"><e:text>%s</e:text></e:echoRequest>";

	/**
	 * The SOAP 1.2 envelope namespace matches the "application/soap+xml" content type set in
	 * sendResponse; %s takes the body element.
	 */
	static final String ENVELOPE = "<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body>%s"
			+ "</env:Body></env:Envelope>";

	/** Serves "/Fallback/echo" with the example operation. */
	static class FallbackConfig {
		/**
		 * The registry answers only "/Fallback/echo"; every other action gets null for both
		 * operation and marshaller, which leaves the endpoint mapping without an endpoint. Each
		 * lookup returns a new RecordingOperation, but all of them record into the shared static
		 * queue.
		 */
		@Bean
		SoapFallbackRegistry soapFallbackRegistry() {
			// One marshaller over the example package serves every fallback lookup.
			final Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
			marshaller.setContextPath("com.ixvoza.mcf2.example");
			return new SoapFallbackRegistry() {
				public GenericSoapOperation getSoapOperation(String soapAction) {
					return "/Fallback/echo".equals(soapAction) ? new SoapOverJmsTest.RecordingOperation() : null;
				}

				public Marshaller getMarshaller(String soapAction) {
					return "/Fallback/echo".equals(soapAction) ? marshaller : null;
				}
			};
		}
	}

	/**
	 * Shared by all tests in the class; set in start and closed in stop.
	 */
	static AnnotationConfigApplicationContext context;
	static JmsTemplate jmsTemplate;

	@BeforeClass
	public static void start() {
		// Three configurations merged into one context: the example wiring, the test operations
		// with their security manager, and the fallback registry.
		context = new AnnotationConfigApplicationContext(ExampleConfig.class, SoapOverJmsTest.TestConfig.class,
				FallbackConfig.class);
		jmsTemplate = new JmsTemplate(context.getBean(ConnectionFactory.class));
		// JmsTemplate's default receive waits without limit; 1000 ms lets the assertNull receive
		// below return after about a second.
		jmsTemplate.setReceiveTimeout(1000);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/** Sends a message as the bus sends a response back to a requester's reply queue. */
	static void sendResponse(String queue, final String body, final boolean asBytes) {
		// The lambda is the MessageCreator; it runs with the template's session, so the message is
		// created on that session.
		jmsTemplate.send(queue, (Session session) -> {
			Message message;
			// Only the bytes variant sets a reply-to of test.faults, so any fault produced for it
			// would land there; the text variant has no reply-to.
			if (asBytes) {
				BytesMessage bytesMessage = session.createBytesMessage();
				bytesMessage.writeBytes(body.getBytes(StandardCharsets.UTF_8));
				bytesMessage.setJMSReplyTo(new ActiveMQQueue("test.faults"));
				message = bytesMessage;
			} else {
				message = session.createTextMessage(body);
			}
			// Type "Response" with service name "X" and an empty SOAP action is what routes these
			// messages to the operation registered as "response~X".
			message.setJMSType("Response");
			message.setStringProperty("SBUS_Servicename", "X");
			message.setStringProperty("SOAPJMS_contentType", "application/soap+xml; charset=utf-8");
			message.setStringProperty("SOAPJMS_soapAction", "");
			return message;
		});
	}

	@Test
	public void responsesAreRoutedByServiceNameAndUnreadableOnesRetried() throws Exception {
		// seen is static and also filled by SoapOverJmsTest, so it is cleared first to make the
		// poll return this test's message.
		SoapOverJmsTest.seen.clear();
		sendResponse(ExampleConfig.REQUEST_QUEUE, String.format(ENVELOPE, String.format(ECHO_XML, "answer")), false);
		// The listener runs asynchronously, so this waits up to 10 s; a null result would fail on
		// the next line.
		ServiceObjectEndpoint<?> served = SoapOverJmsTest.seen.poll(10, TimeUnit.SECONDS);
		assertEquals("answer", ((EchoRequest) served.getPayload()).text);

		// an unreadable response is rolled back and delivered again
		final BlockingQueue<Integer> deliveryCounts = new LinkedBlockingQueue<Integer>();
		// Reuses the context's adapter inside a separate container on test.responses, wrapped to
		// record each delivery's JMSXDeliveryCount before handing it on.
		final MCFMessageListenerAdapter adapter = context.getBean(MCFMessageListenerAdapter.class);
		MCFMessageListenerContainer container = new MCFMessageListenerContainer();
		container.setConnectionFactory(context.getBean(ConnectionFactory.class));
		container.setDestinationName("test.responses");
		// With session transactions, a delivery that fails is rolled back and the broker delivers
		// it again, so the counts read 1 and then 2.
		container.setSessionTransacted(true);
		container.setMessageListener((SessionAwareMessageListener<Message>) (message, session) -> {
			deliveryCounts.add(message.getIntProperty("JMSXDeliveryCount"));
			adapter.onMessage(message, session);
		});
		// The container is created outside Spring, so afterPropertiesSet must be called by hand
		// before start.
		container.afterPropertiesSet();
		container.start();
		try {
			sendResponse("test.responses", String.format(ENVELOPE, "<unknown xmlns=\"urn:other\"/>"), false);
			assertEquals(Integer.valueOf(1), deliveryCounts.poll(10, TimeUnit.SECONDS));
			assertEquals(Integer.valueOf(2), deliveryCounts.poll(10, TimeUnit.SECONDS));
		} finally {
			// Shutdown in finally stops this container from consuming further redeliveries after
			// the test.
			container.shutdown();
		}

		// an unknown error on a response gives no fault
		sendResponse(ExampleConfig.REQUEST_QUEUE, String.format(ENVELOPE, String.format(ECHO_XML, "bytes")), true);
		// receive returns null once the 1000 ms timeout passes with nothing on test.faults.
		assertNull(jmsTemplate.receive("test.faults"));
	}

	@Test
	public void unregisteredActionsAreServedThroughTheFallbackRegistry() throws Exception {
		// "/Fallback/echo" has no @SoapEndpoint, so the answer "recorded: fallback" shows the
		// registry's RecordingOperation served it.
		ServiceResponse<EchoResponse> response = context.getBean(McfWebServiceTemplate.class).sendAndReceive(
				SoapOverJmsTest.request(new EchoRequest("fallback"), "/Fallback/echo"), 10000,
				ExampleConfig.REQUEST_QUEUE, null);
		assertEquals("recorded: fallback", response.getPayload().text);

		// An empty message with an action known neither to the annotated operations nor to the
		// registry must map to no endpoint.
		SaajSoapMessageFactory messageFactory = context.getBean(SaajSoapMessageFactory.class);
		SoapMessage unknown = messageFactory.createWebServiceMessage();
		unknown.setSoapAction("/Unknown/action");
		assertNull(context.getBean(McfEndpointMapping.class).getEndpoint(new DefaultMessageContext(unknown,
				messageFactory)));
	}

	/** A request with the given body and an AppMon header, as another transport delivers it. */
	static RequestCreator withAppMonHeader(final String soapAction, final String body, final String callingApp) {
		// The AppMon details are marshalled as a JAXB element into the SOAP header, then the body
		// XML is copied into the payload. JAXB and transformer exceptions are wrapped because the
		// creator may only throw IOException.
		return messageFactory -> {
			SaajSoapMessage message = (SaajSoapMessage) messageFactory.createWebServiceMessage();
			message.setSoapAction(soapAction);
			AppMonDetailsType appMon = new AppMonDetailsType();
			appMon.setCallingApp(callingApp);
			try {
				JAXBContext.newInstance(ObjectFactory.class).createMarshaller()
						.marshal(new ObjectFactory().createAppMonDetails(appMon), message.getSoapHeader().getResult());
				new TransformerHelper().transform(new StringSource(body), message.getPayloadResult());
			} catch (Exception ex) {
				throw new IllegalStateException(ex);
			}
			return message;
		};
	}

	@Test
	public void otherTransportsTakeAppMonFromTheSoapHeader() throws Exception {
		// The client drives the context's SoapMessageDispatcher directly, so no JMS message or JMS
		// properties exist and AppMon can only come from the SOAP header.
		MockWebServiceClient client = MockWebServiceClient.createClient(context.getBean(SoapMessageDispatcher.class),
				context.getBean(SaajSoapMessageFactory.class));
		SoapOverJmsTest.seen.clear();
		// The matcher only checks that a payload came back; the AppMon check uses the request
		// recorded in seen.
		client.sendRequest(withAppMonHeader("/Test/record", String.format(ECHO_XML, "http"), "web-caller"))
				.andExpect((request, response) -> assertTrue(response.getPayloadSource() != null));
		assertEquals("web-caller", SoapOverJmsTest.seen.poll().getAppMonDetails().getCallingApp());

		// An element outside the example's schema cannot be unmarshalled, so the response is a
		// fault whose ESB detail carries SOAP_XML_PROBLEM.
		client.sendRequest(withAppMonHeader("/Test/record", "<unknown xmlns=\"urn:other\"/>", "web-caller"))
				.andExpect((request, response) -> {
					try {
						assertEquals(MCFErrorCode.SOAP_XML_PROBLEM.getErrorCode(), SoapOverJmsTest.faultDetail(
								((SoapMessage) response).getSoapBody().getFault()).getErrorDetails().getErrorCode());
					} catch (Exception ex) {
						// faultDetail throws checked exceptions, which a response matcher cannot
						// pass on, so they become an AssertionError.
						throw new AssertionError(ex);
					}
				});

		// a subclass built with the marshaller constructor answers through its own invokeInternal
		final Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
		marshaller.setContextPath("com.ixvoza.mcf2.example");
		// This subclass is used outside the context: invoke runs on a hand-built message context,
		// and the response is read back with the same marshaller.
		SoapEndpointAdapter subclass = new SoapEndpointAdapter(marshaller, marshaller) {
			@Override
			protected ServiceResponse<?> invokeInternal(ServiceObjectEndpoint<?> request) {
				return new ServiceResponseSoap<EchoResponse>(new EchoResponse("sub: "
						+ ((EchoRequest) request.getPayload()).text));
			}
		};
		SaajSoapMessageFactory messageFactory = context.getBean(SaajSoapMessageFactory.class);
		DefaultMessageContext messageContext = new DefaultMessageContext(withAppMonHeader("/Test/record",
				String.format(ECHO_XML, "text"), "web-caller").createRequest(messageFactory), messageFactory);
		subclass.invoke(messageContext);
		// "sub: text" rather than "recorded: text" shows the override, not a registered operation,
		// produced the answer.
		assertEquals("sub: text", ((EchoResponse) marshaller.unmarshal(messageContext.getResponse()
				.getPayloadSource())).text);
	}
}
