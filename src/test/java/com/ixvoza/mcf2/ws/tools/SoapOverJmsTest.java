/*
 * Sends SOAP requests end to end over JMS through the example configuration plus TestConfig's
 * operations, with one context per class and McfWebServiceTemplate as the client. The test
 * operations put each served request on the static seen queue. Tests clear it before calling and
 * poll it afterwards to see what the server side received. Faults arrive as
 * SoapFaultClientException and faultDetail unpacks them into ESBException so error codes can be
 * compared. RoutingTest reuses seen, request, faultDetail, RecordingOperation and TestConfig. The
 * security test changes the shared WsSecurityManager and empties its client passwords in finally.
 */
package com.ixvoza.mcf2.ws.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvoza.mcf2.example.EchoOperation;
import com.ixvoza.mcf2.example.EchoRequest;
import com.ixvoza.mcf2.example.EchoResponse;
import com.ixvoza.mcf2.example.ExampleConfig;
import com.ixvoza.mcf2.ws.exception.TechnicalRuntimeException;
import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.model.impl.ServiceResponseSoap;
import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.service.GenericSoapOperation;
import com.ixvoza.mcf2.ws.service.OnewaySoapOperation;
import com.ixvoza.mcf2.ws.service.SoapEndpoint;
import com.ixvoza.mcf2.ws.service.SoapOperation;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.parsers.DocumentBuilderFactory;

import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.model.internal.ServiceObjectBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetailElement;
import org.springframework.ws.soap.client.SoapFaultClientException;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.soap.server.SoapMessageDispatcher;
import org.springframework.ws.test.server.MockWebServiceClient;
import org.springframework.ws.test.server.ResponseMatchers;
import org.springframework.xml.transform.StringSource;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * SOAP over JMS end to end, through the example's wiring and an embedded broker.
 */
public class SoapOverJmsTest {

	/**
	 * Unbounded and thread-safe: listener threads add to it while the test thread polls it. It is
	 * static so that operations created by Spring or by RoutingTest's fallback registry all reach
	 * it.
	 */
	static final BlockingQueue<ServiceObjectEndpoint<?>> seen = new LinkedBlockingQueue<ServiceObjectEndpoint<?>>();

	/** Records each request; "technical" makes it throw a TechnicalRuntimeException. */
	@SoapEndpoint(context = "com.ixvoza.mcf2.example", soapAction = { "/Test/record", "response~X" })
	static class RecordingOperation implements SoapOperation {
		// The request is recorded before the text is checked, so even the "technical" call that
		// throws appears in seen. The same operation also serves responses routed as "response~X".
		public ServiceResponse<?> invoke(ServiceObjectEndpoint<?> request) {
			seen.add(request);
			String text = ((EchoRequest) request.getPayload()).text;
			if ("technical".equals(text)) {
				throw new TechnicalRuntimeException("E42", "broken");
			}
			return new ServiceResponseSoap<EchoResponse>(new EchoResponse("recorded: " + text));
		}
	}

	/**
	 * A oneway operation returns nothing, so no reply is produced for it.
	 */
	@SoapEndpoint(context = "com.ixvoza.mcf2.example", soapAction = "/Test/oneway")
	static class RecordingOnewayOperation implements OnewaySoapOperation {
		public void invoke(ServiceObjectEndpoint<?> request) {
			seen.add(request);
		}
	}

	/**
	 * Behaves as EchoOperation but is marked secure, so the mapping only accepts it together with
	 * auth config for "/Test/secure", which TestConfig's security manager supplies.
	 */
	@SoapEndpoint(context = "com.ixvoza.mcf2.example", soapAction = "/Test/secure", secure = true)
	static class SecureEchoOperation extends EchoOperation {
	}

	/**
	 * Not registered in TestConfig; only the last test's own context builds a mapping for it, with
	 * the schema resolver it needs.
	 */
	@SoapEndpoint(context = "com.ixvoza.mcf2.example", soapAction = "/Test/validated",
			schema = "classpath:echo-include.xsd")
	static class ValidatedEchoOperation extends EchoOperation {
	}

	/**
	 * Served by the last test's resolver for the system id "resolver:echo-elements.xsd".
	 * echoRequest and echoResponse share the complex type "text", a single qualified string
	 * element named text in urn:mcf2:example.
	 */
	static final String ECHO_ELEMENTS = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" "
			+ "xmlns:e=\"urn:mcf2:example\" targetNamespace=\"urn:mcf2:example\" elementFormDefault=\"qualified\">"
			+ "<xs:complexType name=\"text\"><xs:sequence><xs:element name=\"text\" type=\"xs:string\"/>"
			+ "</xs:sequence></xs:complexType><xs:element name=\"echoRequest\" type=\"e:text\"/>"
			+ "<xs:element name=\"echoResponse\" type=\"e:text\"/></xs:schema>";

	@Configuration
	static class TestConfig {
		@Bean
		RecordingOperation recordingOperation() {
			return new RecordingOperation();
		}

		@Bean
		RecordingOnewayOperation recordingOnewayOperation() {
			return new RecordingOnewayOperation();
		}

		@Bean
		SecureEchoOperation secureEchoOperation() {
			return new SecureEchoOperation();
		}

		/**
		 * Server side: for action "/Test/secure", user "client" has password "secret". The
		 * security test changes only client passwords and the endpoint name, never this map.
		 */
		@Bean
		WsSecurityManager securityManager() {
			WsSecurityManager securityManager = new WsSecurityManager();
			securityManager.setAuthConfigs(Collections.singletonMap("/Test/secure",
					Collections.singletonMap("client", "secret")));
			return securityManager;
		}
	}

	static AnnotationConfigApplicationContext context;
	static McfWebServiceTemplate template;
	static WsSecurityManager securityManager;

	@BeforeClass
	public static void start() {
		// One context for all tests; template and security manager are read from it once.
		context = new AnnotationConfigApplicationContext(ExampleConfig.class, TestConfig.class);
		template = context.getBean(McfWebServiceTemplate.class);
		securityManager = context.getBean(WsSecurityManager.class);
	}

	@AfterClass
	public static void stop() {
		context.close();
	}

	/**
	 * The SOAP action is carried as the operation name, which is how every caller here selects the
	 * target operation.
	 */
	public static <T> ServiceRequestSoap<T> request(T payload, String soapAction) {
		ServiceRequestSoap<T> request = new ServiceRequestSoap<T>(payload, "", "com.ixvoza.mcf2.example");
		request.setOperationName(soapAction);
		return request;
	}

	/**
	 * Only the first detail entry is read; next() throws NoSuchElementException if the fault has
	 * none. Unmarshalling with ESBException's package gives a JAXBElement whose value may be a
	 * subclass, such as the Technical and Functional variants checked below.
	 */
	static ESBException faultDetail(SoapFault fault) throws Exception {
		SoapFaultDetailElement entry = fault.getFaultDetail().getDetailEntries().next();
		JAXBElement<?> element = (JAXBElement<?>) JAXBContext.newInstance(ESBException.class.getPackage().getName())
				.createUnmarshaller().unmarshal(entry.getSource());
		return (ESBException) element.getValue();
	}

	/**
	 * If the call returns normally, fail throws, so the trailing return null is only there to
	 * satisfy the compiler.
	 */
	static <T> ESBException callForFault(ServiceRequestSoap<T> request) throws Exception {
		try {
			template.sendAndReceive(request, 10000, ExampleConfig.REQUEST_QUEUE, null);
		} catch (SoapFaultClientException fault) {
			return faultDetail(fault.getSoapFault());
		}
		fail("no fault");
		return null;
	}

	@Test
	public void jaxbRequestIsAnsweredWithAppMonAndSbusProperties() throws Exception {
		ServiceRequestSoap<EchoRequest> request = request(new EchoRequest("hi"), "/Test/record");
		AppMonDetailsType appMon = new AppMonDetailsType();
		appMon.setCallingApp("caller");
		request.setAppMonDetails(appMon);
		request.setSbusCorrelationID("sbus-1");
		seen.clear();

		// Waits up to 10000 ms for the reply; the fourth argument is left null.
		ServiceResponse<EchoResponse> response = template.sendAndReceive(request, 10000, ExampleConfig.REQUEST_QUEUE,
				null);

		assertEquals("recorded: hi", response.getPayload().text);
		// The reply carries JMS type "Response".
		assertEquals("Response", response.getIncomingMessage().getJMSType());
		ServiceObjectEndpoint<?> served = seen.poll();
		assertEquals("caller", served.getAppMonDetails().getCallingApp());
		// The correlation id set on the client arrives on the server side; the cast is needed
		// because the getter lives on ServiceObjectBase.
		assertEquals("sbus-1", ((ServiceObjectBase<?>) served).getSbusCorrelationID());
		// The server sees the action "/Test/record" as SBUS_Servicename and its first path segment
		// "Test" as SOAPJMS_targetService.
		assertEquals("/Test/record", served.getMessageProperty("SBUS_Servicename"));
		assertEquals("Test", served.getMessageProperty("SOAPJMS_targetService"));
	}

	/**
	 * Nothing consumes "nobody.listens", so sendAndReceive returns null after its 500 ms timeout.
	 * An elapsed time of at least 500 ms shows it waited the full timeout, and the 10000 ms JUnit
	 * timeout catches it blocking forever.
	 */
	@Test(timeout = 10000)
	public void callToQueueWithoutListenerReturnsNullAfterTimeout() {
		long start = System.currentTimeMillis();
		assertNull(template.sendAndReceive(request(new EchoRequest("hi"), "/Test/record"), 500, "nobody.listens",
				null));
		assertTrue(System.currentTimeMillis() - start >= 500);
	}

	@Test
	public void xmlStringPayloadGetsTheReplyXml() {
		// A String payload is sent as raw XML, and the reply comes back as an XML string holding
		// the echoResponse element.
		ServiceResponse<String> response = template.sendAndReceive(
				request("<e:echoRequest xmlns:e=\"urn:mcf2:example\"><e:text>raw</e:text></e:echoRequest>",
						EchoOperation.SOAP_ACTION), 10000, ExampleConfig.REQUEST_QUEUE, null);
		assertTrue(response.getPayload(), response.getPayload().contains("echo: raw"));
		assertTrue(response.getPayload(), response.getPayload().contains("echoResponse"));
	}

	@Test
	public void onewayRequestRunsTheOperationAndGetsNoReply() throws Exception {
		ServiceRequestSoap<EchoRequest> request = request(new EchoRequest("once"), "/Test/oneway");
		// A reply queue is set on purpose so the test can show that a oneway call still sends
		// nothing there.
		request.setReplyTo("test.oneway.reply");
		seen.clear();

		template.sendOneway(request, ExampleConfig.REQUEST_QUEUE);

		ServiceObjectEndpoint<?> served = seen.poll(10, TimeUnit.SECONDS);
		// The server side sees SBUS_OneWayRequest set to "true".
		assertEquals("true", served.getMessageProperty("SBUS_OneWayRequest"));
		JmsTemplate jmsTemplate = new JmsTemplate(context.getBean(ConnectionFactory.class));
		jmsTemplate.setReceiveTimeout(1000);
		// An empty receive within 1000 ms means no reply was sent.
		assertNull(jmsTemplate.receive("test.oneway.reply"));
	}

	@Test
	public void operationErrorsAndUnreadableXmlBecomeFaultsWithEsbDetail() throws Exception {
		// The TechnicalRuntimeException's code "E42" and message "broken" arrive as a
		// TechnicalESBException detail.
		ESBException technical = callForFault(request(new EchoRequest("technical"), "/Test/record"));
		assertEquals("TechnicalESBException", technical.getClass().getSimpleName());
		assertEquals("E42", technical.getErrorDetails().getErrorCode());
		assertEquals("broken", technical.getErrorDetails().getErrorMessage());

		// Empty text is refused by EchoOperation with a FunctionalESBException coded EMPTY_TEXT.
		ESBException functional = callForFault(request(new EchoRequest(""), EchoOperation.SOAP_ACTION));
		assertEquals("FunctionalESBException", functional.getClass().getSimpleName());
		assertEquals("EMPTY_TEXT", functional.getErrorDetails().getErrorCode());

		// An element outside the example schema cannot be unmarshalled for EchoOperation, giving
		// SOAP_XML_PROBLEM.
		ESBException unreadable = callForFault(request("<unknown xmlns=\"urn:other\"/>", EchoOperation.SOAP_ACTION));
		assertEquals(MCFErrorCode.SOAP_XML_PROBLEM.getErrorCode(), unreadable.getErrorDetails().getErrorCode());
	}

	@Test
	public void signedCallsToSecureOperationsAreAuthenticated() throws Exception {
		// The client signs calls to "/Test/secure" using the endpoint name as username and this
		// password. The sequence is: "client"/"secret" succeeds, "stranger" is unknown to the auth
		// config, and "client"/"wrong" fails the digest check.
		securityManager.setClientPasswords(Collections.singletonMap("/Test/secure", "secret"));
		try {
			securityManager.setEndpointName("client");
			ServiceResponse<EchoResponse> response = template.sendAndReceive(
					request(new EchoRequest("signed"), "/Test/secure"), 10000, ExampleConfig.REQUEST_QUEUE, null);
			assertEquals("echo: signed", response.getPayload().text);

			securityManager.setEndpointName("stranger");
			assertEquals(MCFErrorCode.AUTHENTICATION_FAILED.getErrorCode(),
					callForFault(request(new EchoRequest("x"), "/Test/secure")).getErrorDetails().getErrorCode());

			securityManager.setEndpointName("client");
			securityManager.setClientPasswords(Collections.singletonMap("/Test/secure", "wrong"));
			assertEquals(MCFErrorCode.AUTHENTICATION_FAILED.getErrorCode(),
					callForFault(request(new EchoRequest("x"), "/Test/secure")).getErrorDetails().getErrorCode());
		} finally {
			// Emptied so later tests using the shared manager send unsigned calls.
			securityManager.setClientPasswords(Collections.<String, String> emptyMap());
		}
	}

	@Test
	public void mappingRefusesSecureOperationWithoutSecurityConfig() {
		List<GenericSoapOperation> secure = Collections.<GenericSoapOperation> singletonList(new SecureEchoOperation());
		// Both a null manager and one without auth configs must make the constructor throw
		// IllegalArgumentException. fail throws an AssertionError, which the catch does not
		// swallow.
		for (WsSecurityManager manager : new WsSecurityManager[] { null, new WsSecurityManager() }) {
			try {
				new McfEndpointMapping(secure, manager);
				fail("secure operation accepted with " + manager);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void mappingBuiltBySpringValidatesWithTheApplicationsSchemaResolver() throws Exception {
		// The DOM Load and Save implementation is used only to create the LSInput returned by the
		// resolver.
		final DOMImplementationLS ls = (DOMImplementationLS) DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().getDOMImplementation();
		// Any other system id gets null, which tells the schema parser to resolve it its own way.
		final LSResourceResolver resolver = (type, namespaceURI, publicId, systemId, baseURI) -> {
			if (!"resolver:echo-elements.xsd".equals(systemId)) {
				return null;
			}
			LSInput input = ls.createLSInput();
			input.setSystemId(systemId);
			input.setStringData(ECHO_ELEMENTS);
			return input;
		};
		// A minimal, separately refreshed context that try-with-resources closes. The test expects
		// McfEndpointMapping to pick up the resolver registered under the bean name
		// "mcf2:soapSchemaResolver".
		try (AnnotationConfigApplicationContext mappingContext = new AnnotationConfigApplicationContext()) {
			mappingContext.registerBean(ValidatedEchoOperation.class);
			mappingContext.registerBean("mcf2:soapSchemaResolver", LSResourceResolver.class, () -> resolver);
			mappingContext.registerBean(McfEndpointMapping.class);
			mappingContext.registerBean(SoapMessageDispatcher.class);
			mappingContext.refresh();

			// The message factory comes from the main context. A valid request must pass
			// validation and be answered with exactly this echoResponse.
			MockWebServiceClient.createClient(mappingContext.getBean(SoapMessageDispatcher.class),
					context.getBean(SaajSoapMessageFactory.class))
					.sendRequest(RoutingTest.withAppMonHeader("/Test/validated",
							String.format(RoutingTest.ECHO_XML, "valid"), "web-caller"))
					.andExpect(ResponseMatchers.payload(new StringSource("<e:echoResponse "
							+ "xmlns:e=\"urn:mcf2:example\"><e:text>echo: valid</e:text></e:echoResponse>")));
		}
	}
}
