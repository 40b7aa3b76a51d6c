/*
 * Sends SOAP requests over JMS queues and, unless the send is one-way, waits for the reply and
 * wraps it. Both public entry points build a jms: URI from the request's queue, reply queue,
 * timeout, priority and time-to-live, then store the request in a per-thread slot. From there they
 * take one of two paths: a String payload is copied through a Transformer, and any other payload
 * is marshalled with a JAXB marshaller cached per package and schema. On both paths a message
 * callback sets the SOAP action and an optional AppMonDetails header. The overridden
 * connection-level send fetches the raw JMS reply and wraps it with the extracted payload,
 * returning null for one-way sends or timeouts.
 */
package com.ixvoza.mcf2.ws.tools;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.model.internal.ServiceObjectEndpointSoapImpl;
import com.ixvoza.mcf2.ws.tools.McfEndpointExceptionResolver.NamespacePrefixMapperImpl;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.ObjectFactory;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.ValidationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.elrelia.mcf2.model.ServiceResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceEditor;
import org.springframework.oxm.MarshallingFailureException;
import org.springframework.oxm.UncategorizedMappingException;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.UnmarshallingFailureException;
import org.springframework.oxm.ValidationFailureException;
import org.springframework.oxm.XmlMappingException;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.WebServiceMessageFactory;
import org.springframework.ws.client.WebServiceClientException;
import org.springframework.ws.client.WebServiceTransformerException;
import org.springframework.ws.client.WebServiceTransportException;
import org.springframework.ws.client.core.SourceExtractor;
import org.springframework.ws.client.core.WebServiceMessageCallback;
import org.springframework.ws.client.core.WebServiceMessageExtractor;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.support.MarshallingUtils;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.jms.JmsSenderConnection;
import org.springframework.ws.transport.jms.McfJmsSenderConnection;
import org.w3c.dom.ls.LSResourceResolver;

public class McfWebServiceTemplate extends WebServiceTemplate {

	private static final Log log = LogFactory.getLog(McfWebServiceTemplate.class);
	private ObjectFactory basetypesObjectFactory;
	private JAXBContext basetypesCtx;
	/**
	 * Holds the request of the send running on each thread so nested code can read it through
	 * getServiceRequestSoap; doSendAndReceive sets it and each public entry point clears it in a
	 * finally, even when the send throws.
	 */
	private static ThreadLocal<ServiceRequestSoap<?>> serviceRequestStorage = new ThreadLocal<ServiceRequestSoap<?>>();
	/**
	 * When false, request/response sends with a non-zero time-to-live ask for non-persistent
	 * delivery; one-way sends and a time-to-live of 0 keep the default.
	 */
	private boolean syncMsgPersistent = true;
	private LSResourceResolver resourceResolver;
	/**
	 * Static, so every template instance shares it; a null schema gives the text "null" in the
	 * key. A marshaller is stored only after afterPropertiesSet succeeds, and it keeps whatever
	 * resource resolver the instance that built it had.
	 */
	private static Map<String, Jaxb2Marshaller> jaxbMarshallerCache = Collections
			.synchronizedMap(new HashMap<String, Jaxb2Marshaller>());

	public McfWebServiceTemplate() {
		super();
		initDefaultStrategies();
		// The AppMonDetails header is marshalled with this context; if it can't be built the
		// template can't be constructed, and the JAXBException becomes the cause of the
		// RuntimeException.
		try {
			basetypesObjectFactory = new ObjectFactory();
			basetypesCtx = JAXBContext.newInstance("de.vodafone.esb.schema.common.basetypes_esb_001");
		}
		catch (JAXBException  ex) {
			throw new RuntimeException(
					"pre-instantiation of basetypes_esb_001 JAXBContext failed", ex);
		}
	}

	public McfWebServiceTemplate(WebServiceMessageFactory messageFactory) {
		setMessageFactory(messageFactory);
		initDefaultStrategies();
		// Same setup as the no-argument constructor, done after the given message factory is set.
		try {
			basetypesObjectFactory = new ObjectFactory();
			basetypesCtx = JAXBContext.newInstance("de.vodafone.esb.schema.common.basetypes_esb_001");
		}
		catch (JAXBException  ex) {
			throw new RuntimeException(
					"Preinstatiation of basetypes_esb_001 JAXBContext failed", ex);
		}
	}

	/**
	 * send and receive message
	 * 
	 * @param <TREQ>
	 *            type of message payload
	 * @param <TRES>
	 *            return type
	 * @param serviceRequest
	 *            containing message data
	 * @param timeoutInMillis
	 *            amount of time to wait for response
	 * @param outQueueName
	 *            where to send request
	 * @param inQueueName
	 *            where to reply
	 * @return the wrapped response data
	 * @throws WebServiceClientException
	 */
	public <TREQ, TRES> ServiceResponse<TRES> sendAndReceive(
			ServiceRequestSoap<TREQ> serviceRequest, long timeoutInMillis, String outQueueName,
			String inQueueName) throws WebServiceClientException {
		// Unchecked cast. The answer is null on timeout, and also when the string-payload path
		// gets no ServiceResponse back.
		Object answer;
		try {
			answer = doSendAndReceive(serviceRequest, timeoutInMillis, outQueueName,
					inQueueName, false);
		} finally {
			// Clearing here rather than in doSendAndReceive keeps the request visible for the
			// whole send, including the connection-level override, and stops a pooled thread from
			// seeing it on its next task.
			serviceRequestStorage.remove();
		}
		@SuppressWarnings("unchecked")
		ServiceResponse<TRES> response = (ServiceResponse<TRES>) answer;
		return response;
	}

	/**
	 * send message (no wait for answer)
	 * 
	 * @param <TREQ>
	 *            type of message payload
	 * @param serviceRequest
	 *            containing message data
	 * @param outQueueName
	 *            where to send request
	 * @throws WebServiceClientException
	 */
	public <TREQ> void sendOneway(ServiceRequestSoap<TREQ> serviceRequest, String outQueueName)
			throws WebServiceClientException {
		try {
			// Timeout 0 and no reply queue; the oneway flag adds oneway=1 to the URI, and the
			// result is dropped.
			doSendAndReceive(serviceRequest, 0, outQueueName, null, true);
		} finally {
			serviceRequestStorage.remove();
		}
	}

	/**
	 * internal method for both sendAndReceive and sendOneway
	 * 
	 * @param serviceRequest
	 * @param timeoutInMillis
	 * @param outQueueName
	 * @param inQueueName
	 * @param oneway
	 * @return the response, or null
	 * @throws WebServiceClientException
	 */
	private <TREQ> Object doSendAndReceive(final ServiceRequestSoap<TREQ> serviceRequest,
			long timeoutInMillis, String outQueueName, String inQueueName, boolean oneway)
			throws WebServiceClientException {
				
		// The operation name becomes the SOAP action on every message; the exceptions thrown here
		// are anonymous subclasses because WebServiceClientException is abstract.
		final String soapAction = serviceRequest.getOperationName();
		if (!StringUtils.hasText(soapAction)) {
			throw new WebServiceClientException(
					"operation name is not correctly set (null or empty)") {
				private static final long serialVersionUID = 5145671477298307577L;
			};
		}

		// set replyTo
		String replyTo = serviceRequest.getReplyTo();
		// A reply queue set on the request wins over inQueueName; for one-way sends inQueueName is
		// null, so replyTo stays null unless the request names one, and the URI then has no
		// replyToName.
		if (!StringUtils.hasText(replyTo)) {
			replyTo = inQueueName;
		}

		// uri for sending
		String uri;
		// Example: queue "Q", timeout 5000, priority 4, timeToLive 0 gives
		// "jms:Q?messageType=TEXT_MESSAGE&amp;timeout=5000&amp;priority=4&amp;timeToLive=0".
		long timeToLive = serviceRequest.getTimeToLive();
		if (replyTo == null) {
			uri = 	"jms:" 
					+ outQueueName 
					+ "?messageType=TEXT_MESSAGE" 
					+ "&amp;timeout=" + timeoutInMillis
					+ "&amp;priority=" + serviceRequest.getPriority() 
					+ "&amp;timeToLive=" + timeToLive;
		} else {
			uri = 	"jms:" 
					+ outQueueName 
					+ "?messageType=TEXT_MESSAGE"
					+ "&amp;replyToName=" + replyTo 
					+ "&amp;timeout=" + timeoutInMillis 
					+ "&amp;priority="+ serviceRequest.getPriority()
					+ "&amp;timeToLive=" + timeToLive;
		}
		// add non-persistent delivery mode for request/response messages if configured
		if (!syncMsgPersistent && (timeToLive != 0) && !oneway) {
			uri += "&amp;deliveryMode=NON_PERSISTENT";
		}
		
		// add oneway flag to uri
		if (oneway) {
			// oneway=1 is the flag OneWayMessageSender.supports looks for, so only these URIs are
			// handled by the one-way sender.
			uri += "&amp;oneway=1";
		}
		
		log.debug("sendAndReceive: uri = " + uri);

		Object answer = null;
		// store service request in thread local storage to be used by nested methods
		serviceRequestStorage.set(serviceRequest);
		// A String payload is sent as XML text copied by a Transformer; any other type goes
		// through JAXB.
		if (serviceRequest.getPayload() instanceof String) {

			// payload as string
			String payloadString = (String) serviceRequest.getPayload();

			Source source = new StreamSource(new StringReader(payloadString));

			// prepare result
			StringWriter writer = new StringWriter();
			Result result = new StreamResult(writer);

			// The writer receives the reply body only when a reply arrives; responseObject is a
			// ServiceResponse only when sendSourceAndReceiveToResultMCF passes one through, and is
			// otherwise a Boolean.
			Object responseObject = sendSourceAndReceiveToResultMCF(uri, source, new WebServiceMessageCallback() {
				public void doWithMessage(WebServiceMessage message) {
					// add Soap header for AppMonDetails
					if (serviceRequest.getAppMonDetails() != null) {
						AppMonDetailsType appMon = serviceRequest.getAppMonDetails();
						addAppMonDetailsHeader(message, appMon);
					}
					// set soap action
					SoapMessage soapMessage = (SoapMessage) message;
					soapMessage.setSoapAction(soapAction);
				}
			}, result);
			
			// Only a ServiceResponse is rebuilt, with the reply text from the writer as its
			// payload. Otherwise the answer stays null; a JMSException is thrown on.
			if (responseObject instanceof ServiceResponse) {
				try {										
					@SuppressWarnings("unchecked")
					ServiceResponse<Object> serviceResponse =  (ServiceResponse<Object>) responseObject;										
					// Replaces the wrapper built by the connection-level override with one whose
					// payload is the reply text held in the writer, rather than the Boolean
					// marker.
					answer = new ServiceObjectEndpointSoapImpl((TextMessage) (serviceResponse.getIncomingMessage()), writer.getBuffer().toString());
				}
				catch (JMSException ex) {
					throw new WebServiceClientException("failed to build the response", ex) {
						private static final long serialVersionUID = 2390871246734712520L;
					};
				}
			}

		} else {
			// payload as object
			String javaPackage = serviceRequest.getJavaPackage();
			String schemaName = serviceRequest.getSchema();
			// Key example: package a.b with schema classpath:x.xsd gives "a.b:classpath:x.xsd".
			Jaxb2Marshaller marshaller = jaxbMarshallerCache.get(javaPackage + ":"
					+ schemaName);
			if (marshaller == null) {
				log.debug("create new Jaxb2Marshaller");
				marshaller = new Jaxb2Marshaller();
				marshaller.setContextPath(javaPackage);
				// The resolver is applied only when a marshaller is first built; cached
				// marshallers keep the one they were built with.
				if (resourceResolver != null) {
					marshaller.setSchemaResourceResolver(resourceResolver);
				}
				if (StringUtils.hasText(schemaName)) {
					// ResourceEditor turns the schema location text, such as a classpath: path,
					// into a Resource that the marshaller validates against.
					ResourceEditor resourceEditor = new ResourceEditor();
					resourceEditor.setAsText(schemaName);
					marshaller.setSchema((Resource) resourceEditor.getValue());
				}
				try {
					long processTimeStart = System.currentTimeMillis();

					// Builds the JAXB context and schema, which can be slow, hence the timing log
					// and the cache; on failure nothing is cached, so the next request with the
					// same key tries again.
					marshaller.afterPropertiesSet();

					log.debug("#Timer# marshaller afterPropertiesSet done in "
							+ (System.currentTimeMillis() - processTimeStart) + " ms.");
				}
				catch (Exception ex) {
					log.warn("failed to create Jaxb2Marshaller: " + ex, ex);
					throw new WebServiceClientException(
							"failed to create Jaxb2Marshaller", ex) {
						private static final long serialVersionUID = 7118746573583850704L;
					};
				}
				jaxbMarshallerCache.put(javaPackage + ":" + schemaName, marshaller);
			} else {
				log.debug("Use cached Jaxb2Marshaller");
			}
			// The same marshaller also serves as unmarshaller, so the reply must belong to the
			// same package and schema as the request.
			answer = marshalSendAndReceive(uri, serviceRequest.getPayload(), new WebServiceMessageCallback() {
				public void doWithMessage(WebServiceMessage message) throws IOException,
						TransformerException {
					// add Soap header for AppMonDetails
					if (serviceRequest.getAppMonDetails() != null) {
						AppMonDetailsType appMon = serviceRequest.getAppMonDetails();
						addAppMonDetailsHeader(message, appMon);
					}
					// set soap action
					SoapMessage soapMessage = (SoapMessage) message;
					soapMessage.setSoapAction(soapAction);
				}
			}, marshaller, marshaller);
		}
		return answer;
	}

	protected void addAppMonDetailsHeader(WebServiceMessage message, AppMonDetailsType appMonDetails) {
		SoapMessage soapMessage = (SoapMessage) message;
		SoapHeader header = soapMessage.getSoapHeader();
		try {
			JAXBElement<AppMonDetailsType> appMonDetailsElement = basetypesObjectFactory.createAppMonDetails(appMonDetails);
			Marshaller marshaller = basetypesCtx.createMarshaller();
			try {
				// This property name is understood only by the JAXB reference implementation;
				// elsewhere the PropertyException is ignored and the default namespace prefixes
				// are used.
				marshaller.setProperty( "com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapperImpl() );
			}
			catch ( PropertyException ex ) {
				// swallow
			}
			// Marshalling into the header's Result appends the AppMonDetails element as a header
			// block.
			marshaller.marshal(appMonDetailsElement, header.getResult());
			if (log.isDebugEnabled()) {
				StringWriter writer = new StringWriter();
				// The element is marshalled a second time, into a string, only so it can be
				// logged.
				marshaller.marshal(appMonDetailsElement, writer);
				log.debug(writer.toString());
			}
		}
		catch (JAXBException ex) {
			// Converted so callers see Spring's unchecked XmlMappingException family instead of
			// the checked JAXBException.
			throw convertJaxbException(ex);
		}
	}

	private XmlMappingException convertJaxbException(JAXBException ex) {
		// Checks go from specific to general; anything that is not a validation, marshal or
		// unmarshal exception falls through to UncategorizedMappingException.
		if (ex instanceof ValidationException) {
			return new ValidationFailureException("JAXB validation exception", ex);
		} else if (ex instanceof MarshalException) {
			return new MarshallingFailureException("JAXB marshalling exception", ex);
		} else if (ex instanceof UnmarshalException) {
			return new UnmarshallingFailureException("JAXB unmarshalling exception", ex);
		} else {
			// fallback
			return new UncategorizedMappingException("JAXB exception", ex);
		}
	}

	protected Object marshalSendAndReceive(String uri, final Object requestPayload, final WebServiceMessageCallback requestCallback,
			final org.springframework.oxm.Marshaller marshaller, final Unmarshaller unmarshaller) {
		// Whatever the extractor below returns passes through the overridden connection-level
		// doSendAndReceive, which wraps it in a ServiceResponse for JMS connections.
		return sendAndReceive(uri, new WebServiceMessageCallback() {

			public void doWithMessage(WebServiceMessage request) throws IOException,
					TransformerException {
				// With a null payload nothing is marshalled and the caller's callback is skipped
				// too, so neither the SOAP action nor the AppMonDetails header is set.
				if (requestPayload != null) {
					if (marshaller == null) {
						throw new IllegalStateException(
								"No marshaller registered. Check configuration of "
										+ "WebServiceTemplate.");
					}
					long processTimeStart = System.currentTimeMillis();
					MarshallingUtils.marshal(marshaller, requestPayload, request);
					log.debug("#Timer# marshalling done in "
							+ (System.currentTimeMillis() - processTimeStart) + " ms.");
					// The caller's callback runs after marshalling, so it adds headers to a
					// message that already has its body.
					if (requestCallback != null) {
						requestCallback.doWithMessage(request);
					}
				}
			}
		}, new WebServiceMessageExtractor<Object>() {

			public Object extractData(WebServiceMessage response) throws IOException {
				if (unmarshaller == null) {
					throw new IllegalStateException(
							"No unmarshaller registered. Check configuration of "
									+ "WebServiceTemplate.");
				}
				Object result;
				long processTimeStart = System.currentTimeMillis();
				result = MarshallingUtils.unmarshal(unmarshaller, response);
				log.debug("#Timer# unmarshalling done in "
						+ (System.currentTimeMillis() - processTimeStart) + " ms.");
				return result;
			}
		});
	}

	@Override
	protected Object doSendAndReceive(MessageContext messageContext, WebServiceConnection connection,
			WebServiceMessageCallback requestCallback,
			WebServiceMessageExtractor responseExtractor) throws IOException {
		
		// The base implementation sends, receives and runs the extractor; this override then
		// inspects the connection to fetch the raw JMS reply and wrap it.
		Object response = super.doSendAndReceive(messageContext, connection,
				requestCallback, responseExtractor);
		
		log.debug("doSendAndReceive: response = " + response);
		// Only these connection types are handled; for any other, the request has already gone out
		// when the transport exception at the end is thrown.
		if (connection instanceof JmsSenderConnection
				|| connection instanceof McfJmsSenderConnection
				|| connection instanceof OneWayMessageSender.OneWayWebServiceConnection) {
			
			try {

				Message message = null;
				
				// get response message
				if (connection instanceof JmsSenderConnection) {						
					JmsSenderConnection jmsSenderConnection = (JmsSenderConnection) connection;
					message = jmsSenderConnection.getResponseMessage();					
				} else if (connection instanceof McfJmsSenderConnection) {					
					McfJmsSenderConnection jmsSenderConnection = (McfJmsSenderConnection) connection;
					message = jmsSenderConnection.getResponseMessage();					
				} else if (connection instanceof OneWayMessageSender.OneWayWebServiceConnection) {					
					// A one-way connection returns before any reply check, so one-way sends never
					// report a timeout or a wrong reply type.
					log.info("doSendAndReceive: oneway - no response expected");
					return null;
				}
				
				// check for timeout
				if (message == null) {
					log.info("doSendAndReceive: got NO response: TIMEOUT");
					return null;
				}
				
				// types
				if (!(message instanceof TextMessage)) {
					throw new WebServiceTransformerException("Illegal response message type: response is not a TextMessage");
				}
								
				// return ServiceResponse
				ServiceResponse<?> serviceResponse;
				// Both branches wrap the JMS text message together with whatever the extractor
				// returned: a Boolean on the String path, or the unmarshalled object on the JAXB
				// path.
				if (response instanceof Boolean) {
					serviceResponse = new ServiceObjectEndpointSoapImpl((TextMessage) message, response);
				}
				else {
					serviceResponse = new ServiceObjectEndpointSoapImpl((TextMessage) message, response);
				}
				return serviceResponse;

			} catch (JMSException ex) {
				// JMS failures are rethrown as IOException, the only checked exception this
				// override may throw, with the JMSException kept as the cause.
				IOException ioEx = new IOException("JMS problem");
				ioEx.initCause(ex);
				throw ioEx;
			}
		}

		throw new WebServiceTransportException("Unknown transport type: " + connection);

	}

	public Object sendSourceAndReceiveToResultMCF(String uri, Source requestPayload,
			final WebServiceMessageCallback requestCallback, final Result responseResult) {
		try {
			// One Transformer, created per call, writes the request source into the message and,
			// in the extractor, copies the reply payload into responseResult.
			final Transformer transformer = createTransformer();
			Object result = doSendAndReceive(uri, transformer, requestPayload, requestCallback,
					new SourceExtractor<Object>() {
						public Object extractData(Source source) throws IOException,
								TransformerException {
							transformer.transform(source, responseResult);
							// TRUE only marks that a reply was copied; the reply itself is in
							// responseResult.
							return Boolean.TRUE;
						}

					});
			// A bare Boolean yields its value; a ServiceResponse is passed through only if its
			// payload is a Boolean; anything else, including null on timeout or one-way, yields
			// FALSE.
			if (result instanceof Boolean) {
				Boolean retVal = (Boolean) result;
				return retVal == null ? false : retVal.booleanValue();
			}
			else if (result instanceof ServiceResponse) {
				@SuppressWarnings("unchecked")
				ServiceResponse<Object> serviceResponse =  (ServiceResponse<Object>) result;
				if (serviceResponse.getPayload() instanceof Boolean) {
					return result;
				}
			}
			return Boolean.FALSE;
		}
		catch (TransformerConfigurationException ex) {
			throw new WebServiceTransformerException("Could not create transformer", ex);
		}
	}

	private Object doSendAndReceive(String uri, final Transformer transformer,
			final Source requestPayload, final WebServiceMessageCallback requestCallback,
			SourceExtractor responseExtractor) {
		Assert.notNull(responseExtractor, "responseExtractor must not be null");
		return sendAndReceive(uri, new WebServiceMessageCallback() {

			public void doWithMessage(WebServiceMessage message) throws IOException,
					TransformerException {
				// The request text becomes the message payload before the caller's callback adds
				// headers and the SOAP action.
				transformer.transform(requestPayload, message.getPayloadResult());
				if (requestCallback != null) {
					requestCallback.doWithMessage(message);
				}
			}
		}, new SourceExtractorMessageExtractor(responseExtractor));
	}

	/**
	 * Adapts a SourceExtractor to the message-level extractor interface by handing it the reply's
	 * payload source.
	 */
	private static class SourceExtractorMessageExtractor implements
			WebServiceMessageExtractor {

		private final SourceExtractor sourceExtractor;

		private SourceExtractorMessageExtractor(SourceExtractor sourceExtractor) {
			this.sourceExtractor = sourceExtractor;
		}

		@SuppressWarnings("unchecked")
		public Object extractData(WebServiceMessage message) throws IOException,
				TransformerException {
			return this.sourceExtractor.extractData(message.getPayloadSource());
		}
	}

	/**
	 * Returns the request of the send running on the calling thread, or null outside of a send.
	 */
	public static ServiceRequestSoap<?> getServiceRequestSoap() {		
		return serviceRequestStorage.get();
	}
	
	public void setSyncMsgPersistent(boolean syncMsgPersistent) {
		this.syncMsgPersistent = syncMsgPersistent;
	}

	/**
	 * Optional: without a bean carrying this qualifier, marshallers are built with no schema
	 * resource resolver.
	 */
	@Autowired(required=false)
	@Qualifier("mcf2:soapSchemaResolver")
	public void setResourceResolver(LSResourceResolver resourceResolver) {
		this.resourceResolver = resourceResolver;
	}

}
