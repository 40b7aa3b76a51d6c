/*
 * Represents a request as received by an endpoint, built either from a JMS TextMessage or from a
 * web service message, optionally with an already unmarshalled JAXB payload. The JMS constructor
 * copies text, message ID, correlation ID, priority, expiration and the SBUS service properties
 * into the base fields. createResponse and createEvent build outgoing objects that inherit this
 * request's schema and Java package. The message objects and the JAXB payload are transient, so
 * after Java deserialization their accessors throw IllegalStateException.
 */
package net.elrelia.mcf2.model.internal;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBElement;

import net.elrelia.mcf2.model.ServiceEvent;
import net.elrelia.mcf2.model.ServiceEventTemplate;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.model.impl.ServiceEventJaxb;
import net.elrelia.mcf2.model.impl.ServiceEventXml;
import net.elrelia.mcf2.model.impl.ServiceResponseJaxb;
import net.elrelia.mcf2.model.impl.ServiceResponseXml;
import net.elrelia.mcf2.util.JmsUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.StringUtils;
import org.springframework.ws.WebServiceMessage;

/**
 * Basis fuer ServiceMessages auf Endpoint-Seite.
 * 
 * @param <T>	Klasseneinordnung des Payloads
 * 				(String for a xml payload, JAXBElement<?> for a JAXB payload)
 */
public abstract class ServiceObjectEndpointImpl<T> extends ServiceObjectBase<T> implements ServiceObjectEndpoint<T>
{
	private static final long serialVersionUID = 2825301853197211440L;
	private static final Log log = LogFactory.getLog(ServiceObjectEndpointImpl.class);

	/**
	 * Set only by the two constructors taking a JAXB element; getJaxb throws while it is null.
	 */
	private transient JAXBElement<?> jaxbPayload; // Wenn Result als JAXB vorliegt
	/**
	 * Filled only by the JMS constructor; stays null for objects built from a web service message.
	 */
	private String xmlPayload; // Wenn Result als XML vorliegt
	private String schema;
	private String messageID; // JMSMessageID
	private transient TextMessage incomingMessage;
	private transient WebServiceMessage webServiceMessage;


	/**
	 * Constructor fuer eine eingehende JMS TextMessage.
	 */
	protected ServiceObjectEndpointImpl(final TextMessage incomingMessage)
		throws JMSException
	{
		if (incomingMessage == null) {
			throw new IllegalArgumentException("IncomingMessage is null.");
		}
		// Rejects both a null and a zero-length text body with IllegalArgumentException before any
		// field is set.
		if ((incomingMessage.getText() == null) || (incomingMessage.getText().length() == 0)) {
			throw new IllegalArgumentException("IncomingMessage has no content.");
		}
		this.incomingMessage = incomingMessage;
		this.xmlPayload = incomingMessage.getText();
		this.messageID = incomingMessage.getJMSMessageID();
		// Wenn keine JMSCorrelationID gesetzt ist dann nehme die JMSMessageID
		String correlationID = incomingMessage.getJMSCorrelationID();
		// When the sender left the correlation ID blank or whitespace-only, the message ID is used
		// instead and also written back onto the incoming message, so anything later reading that
		// message sees the same value.
		if (StringUtils.hasText(correlationID)) {
			setCorrelationID(correlationID);
		} else {
			correlationID = this.messageID;
			setCorrelationID(correlationID);
			incomingMessage.setJMSCorrelationID(correlationID);
		}
		// Goes through the range-checked setter, so a priority outside 0..9 would throw here.
		setPriority(incomingMessage.getJMSPriority());
		setExpiration(incomingMessage.getJMSExpiration());
		// Name and version come from string properties and bypass the non-empty checks of the
		// two-argument base constructor, so they may be null.
		setServiceName(incomingMessage.getStringProperty("SBUS_Servicename"));
		setServiceVersion(incomingMessage.getStringProperty("SBUS_Serviceversion"));
        setEventTo(incomingMessage.getStringProperty("SBUS_EventTo"));
	}

	/**
	 * Constructor fuer eine WebServiceMessage.
	 */
	protected ServiceObjectEndpointImpl(final WebServiceMessage webServiceMessage) {
		if (webServiceMessage == null) {
			throw new IllegalArgumentException("webServiceMessage is null.");
		}
		this.webServiceMessage = webServiceMessage;
	}

	protected ServiceObjectEndpointImpl(final WebServiceMessage webServiceMessage, final JAXBElement<?> jaxbPayload)
		throws JMSException
	{
		// The null check of the web service message runs first; the JAXB check only runs after it
		// passed.
		this(webServiceMessage);
		if (jaxbPayload == null) {
			throw new IllegalArgumentException("JAXB-Payload is null.");
		}
		this.jaxbPayload = jaxbPayload;
	}

	/**
	 * Constructor fuer eine eingehende JMS TextMessage mit JAXB Payload.
	 */
	protected ServiceObjectEndpointImpl(final TextMessage incomingMessage, final JAXBElement<?> jaxbPayload)
		throws JMSException
	{
		this(incomingMessage);
		if (jaxbPayload == null) {
			throw new IllegalArgumentException("JAXB-Payload is null.");
		}
		this.jaxbPayload = jaxbPayload;
	}


	/**
	 * The response copies schema and Java package from this object; its time-to-live is computed
	 * by JmsUtils from the incoming message, which is null for objects built from a web service
	 * message.
	 */
	public ServiceResponse<JAXBElement<?>> createResponse(final JAXBElement<?> answer) {
		final ServiceResponse<JAXBElement<?>> response = new ServiceResponseJaxb(answer);
		response.setSchema(getSchema());
		response.setJavaPackage(getJavaPackage());
		response.setTimeToLive(JmsUtils.calcTimeToLiveWithAddition(incomingMessage));
		return response;
	}

	public ServiceResponse<String> createResponse(final String serviceName,
												  final String serviceVersion,
												  final String xml) {
		final ServiceResponse<String> response = new ServiceResponseXml(serviceName, serviceVersion, xml);
		response.setSchema(getSchema());
		response.setJavaPackage(getJavaPackage());
		response.setTimeToLive(JmsUtils.calcTimeToLiveWithAddition(incomingMessage));
		return response;
	}
	
	/**
	 * The template holds this object, so events can be created later with this request's
	 * correlation ID and event target.
	 */
	public ServiceEventTemplate createEventTemplate() {
		return new ServiceEventTemplateImpl(this);
	}
	
	/**
	 * Unlike responses, events get the correlation ID and event target copied over, but no
	 * time-to-live is set here.
	 */
	public ServiceEvent<JAXBElement<?>> createEvent(final JAXBElement<?> answer) {
		final ServiceEventJaxb event = new ServiceEventJaxb(answer);
		event.setSchema(getSchema());
		event.setJavaPackage(getJavaPackage());
		event.setCorrelationID(getCorrelationID());
        event.setEventTo(getEventTo());
		return event;
	}

	public ServiceEvent<String> createEvent(final String serviceName,
			  							 final String serviceVersion,
			  							 final String xml) {
		final ServiceEventXml event = new ServiceEventXml(serviceName, serviceVersion, xml);
		event.setSchema(getSchema());
		event.setJavaPackage(getJavaPackage());
		event.setCorrelationID(getCorrelationID());
        event.setEventTo(getEventTo());
		return event;
	}

	public JAXBElement<?> getJaxb() {
		if (jaxbPayload == null) {
			throw new IllegalStateException("No JAXB-Payload available.");
		}
		return jaxbPayload;
	}

	public String getXml() {
		return xmlPayload;
	}

	public String getMessageID() {
		return messageID;
	}

	/**
	 * Returns null both when the property is absent and when reading it fails with a JMSException;
	 * the failure is logged as a warning, with the full stack trace only when debug logging is on.
	 */
	public String getMessageProperty(final String name) throws IllegalStateException {
		if (incomingMessage == null) {
			throw new IllegalStateException("No IncomingMessage available.");
		}
		try {
			return incomingMessage.getStringProperty(name);
		} catch (final JMSException ex) {
			if (log.isDebugEnabled()) {
				log.warn("Can not read property " + name + " from message", ex);
			} else {
				log.warn("Can not read property " + name + " from message: " + ex);
			}
			return null;
		}
	}

	@Override
	public String getSchema() {
		return schema;
	}

	@Override
	public void setSchema(final String schema) {
		this.schema = schema;
	}

	public void setJavaPackage(final String javaPackage) {
		super.setJavaPackage(javaPackage);
	}

	@Override
	public Message getIncomingMessage() {
		if (incomingMessage == null) {
			throw new IllegalStateException("No IncomingMessage available.");
		}
		return incomingMessage;
	}

	public WebServiceMessage getWebServiceMessage() {
		if (webServiceMessage == null) {
			throw new IllegalStateException("No webServiceMessage available.");
		}
		return webServiceMessage;
	}
}
