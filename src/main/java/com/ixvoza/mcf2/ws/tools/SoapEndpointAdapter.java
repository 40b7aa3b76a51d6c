/*
 * Adapts an incoming Spring-WS SOAP request to a generic operation. It unmarshals the payload and
 * wraps it in a service object together with monitoring details. If the transport is a JMS
 * receiver connection, it may first check the message's signing, and it takes the details from JMS
 * properties. Otherwise it takes the details from a SOAP header element in the base namespace. The
 * request then goes to a one-way or request-response operation, and any returned payload is
 * marshalled into the response. Runtime failures that are not classified are turned into
 * RetryException, and subclasses can hook in after unmarshalling and after marshalling.
 */
package com.ixvoza.mcf2.ws.tools;

import com.ixvoza.mcf2.ws.exception.FunctionalException;
import com.ixvoza.mcf2.ws.exception.FunctionalRuntimeException;
import com.ixvoza.mcf2.ws.exception.TechnicalException;
import com.ixvoza.mcf2.ws.exception.TechnicalRuntimeException;
import com.ixvoza.mcf2.ws.model.internal.ServiceObjectEndpointSoapImpl;
import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.security.WsSecurityUtils;
import com.ixvoza.mcf2.ws.service.GenericSoapOperation;
import com.ixvoza.mcf2.ws.service.OnewaySoapOperation;
import com.ixvoza.mcf2.ws.service.SoapEndpoint;
import com.ixvoza.mcf2.ws.service.SoapOperation;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import java.io.IOException;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBElement;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import net.elrelia.mcf2.exception.RetryException;
import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.exception.base.NoResponseException;
import net.elrelia.mcf2.listener.MCFMessageListenerAdapter;
import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;
import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.NestedRuntimeException;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceEditor;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.oxm.XmlMappingException;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.util.Assert;
import org.springframework.ws.InvalidXmlException;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.endpoint.MessageEndpoint;
import org.springframework.ws.soap.SoapHeader;
import org.springframework.ws.soap.SoapHeaderElement;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;
import org.springframework.ws.support.MarshallingUtils;
import org.springframework.ws.transport.WebServiceConnection;
import org.springframework.ws.transport.context.TransportContext;
import org.springframework.ws.transport.context.TransportContextHolder;
import org.springframework.ws.transport.jms.JmsReceiverConnection;
import org.springframework.xml.XmlException;
import org.w3c.dom.Node;

/**
 * Spring-WS message endpoint whose only per-request state is local to invoke; the fields are set
 * at construction or configuration time and only read while requests are handled.
 */
public class SoapEndpointAdapter implements MessageEndpoint, InitializingBean {

    private static final Log log = LogFactory.getLog(SoapEndpointAdapter.class);

    /**
     * Writes the response payload; with the public constructor it is the same object as the
     * unmarshaller.
     */
    private Marshaller marshaller;

    /**
     * Reads the request payload in unmarshalRequest.
     */
    private Unmarshaller unmarshaller;

    /**
     * Target of each request; the protected constructor leaves it null, in which case
     * invokeInternal finds no known interface and returns null unless a subclass overrides it.
     */
    private GenericSoapOperation operation;

    /**
     * Optional; while it is null, no signing check is made for JMS requests.
     */
    private WsSecurityManager securityManager;

    /**
     * A SOAP header element whose namespace matches this value (compared ignoring case) is read as
     * the bus header carrying monitoring details on non-JMS requests.
     */
    private static final String URI_BASE = "http://www.vodafone.de/ESB/Schema/Common/BaseTypes-ESB-001";
    /**
     * JAXB context path used only to unmarshal that bus header element.
     */
    private static final String BASE_PACKAGE = "de.vodafone.esb.schema.common.basetypes_esb_001";
    /**
     * Spring resource location turned into a Resource by ResourceEditor and used to validate the
     * header during unmarshalling.
     */
    private static final String BASE_XSD = "classpath:schema/Schema/Common/BaseTypes-ESB-001.xsd";

    /**
     * Creates a new {@code SoapEndpointAdapter} with the given marshaller and
     * additional operation. Because the marshaller implements {@link
     * Unmarshaller} as well, this marshaller is also used as the unmarshaller.
     *
     * @param marshaller the marshaller to use
     */
    public SoapEndpointAdapter(Marshaller marshaller, GenericSoapOperation operation) {
        Assert.notNull(marshaller, "marshaller must not be null");
        // The single marshaller must also unmarshal requests, so any other kind of marshaller is
        // rejected at construction rather than failing on the first request.
        if (!(marshaller instanceof Unmarshaller)) {
            throw new IllegalArgumentException(
                    "Marshaller [" + marshaller + "] does not implement the Unmarshaller " +
                            "interface. Please set an Unmarshaller explicitely by using the " +
                            "SoapEndpointAdapter(Marshaller, Unmarshaller) constructor.");
        }
        setMarshaller(marshaller);
        // The cast cannot fail because of the instanceof check above.
        setUnmarshaller((Unmarshaller) marshaller);
        // Not null-checked; a null operation makes invokeInternal log an unknown interface and
        // return null, so no response is written.
        this.operation = operation;
    }

    /**
     * Creates a new  {@code SoapEndpointAdapter} with the given marshaller
     * and unmarshaller.
     *
     * @param marshaller   the marshaller to use
     * @param unmarshaller the unmarshaller to use
     */
    protected SoapEndpointAdapter(Marshaller marshaller, Unmarshaller unmarshaller) {
        // Both collaborators are required, but operation stays null here, so a subclass using this
        // constructor is expected to supply its own invokeInternal.
        Assert.notNull(marshaller, "marshaller must not be null");
        Assert.notNull(unmarshaller, "unmarshaller must not be null");
        setMarshaller(marshaller);
        setUnmarshaller(unmarshaller);
    }

    /**
     * Returns the marshaller for this endpoint.
     */
    public Marshaller getMarshaller() {
        return marshaller;
    }

    /**
     * Sets the marshaller for this endpoint.
     */
    public final void setMarshaller(Marshaller marshaller) {
        this.marshaller = marshaller;
    }

    /**
     * Returns the unmarshaller for this endpoint.
     */
    public Unmarshaller getUnmarshaller() {
        return unmarshaller;
    }

    /**
     * Sets the unmarshaller for this endpoint.
     */
    public final void setUnmarshaller(Unmarshaller unmarshaller) {
        this.unmarshaller = unmarshaller;
    }

    /**
     * Nothing is checked here; the constructors already assert the marshaller and unmarshaller.
     */
    public void afterPropertiesSet() throws Exception {
        // NOP
    }

    /**
     * Builds the service object per transport, applies the annotation overrides, then runs the
     * subclass filter, the operation and, only for a non-null result, response marshalling, in
     * that order.
     */
    public final void invoke(MessageContext messageContext) throws Exception {
        Object requestObject = null;
        ServiceObjectEndpoint<?> serviceObject = null;

        WebServiceConnection connection = null;
        AppMonDetailsType appMonDetails = null;

        // The holder is thread-bound and yields null when the request did not come through a
        // transport, which sends such calls to the non-JMS branch.
        TransportContext transportContext = TransportContextHolder.getTransportContext();
        if (transportContext != null) {
            connection = transportContext.getConnection();
        }
        if (connection != null && connection instanceof JmsReceiverConnection) {

            // Assumes a JMS text message; any other JMS message type fails here with a
            // ClassCastException.
            TextMessage jmsMessage = (TextMessage) ((JmsReceiverConnection) connection).getRequestMessage();

            // security check only for JMS transport
            if (securityManager != null) {
                // The SOAP action serves as the operation key for both the auth configuration
                // lookup and the password lookup.
                String operation = McfEndpointMapping.getSoapAction((SoapMessage) messageContext.getRequest());
                // Runs before the body is unmarshalled, so an unauthenticated message is rejected
                // without being parsed.
                performSecurityCheck(jmsMessage, operation);
            }

            WebServiceMessage request = messageContext.getRequest();
            try {
                // A failure here is normally rethrown unchanged; the catch block only turns it
                // into a retry for undecodable reply messages.
                requestObject = unmarshalRequest(request);
            } catch (Exception ex) {
                // check whether this is an invalid response
                if (request instanceof SaajSoapMessage
                        && (ex instanceof XmlException
                        || ex instanceof XmlMappingException
                        || ex instanceof InvalidXmlException)) {
                    SOAPMessage saajSoapMessage = ((SaajSoapMessage) request).getSaajMessage();
                    MimeHeaders mimeHeaders = saajSoapMessage.getMimeHeaders();
                    // getHeader returns null when the header is absent, which the null check below
                    // covers.
                    String[] headers = mimeHeaders.getHeader("JMSType");
                    if (headers != null && headers.length == 1) {
                        String jmstype = headers[0];
                        if (MessageType.Response.toString().equals(jmstype)) {
                            // Response message but cannot be translated to throw RetryException
                            throw new RetryException(ex.toString());
                        }
                    }
                }
                throw ex;
            }
            // JMS returns null for absent string properties, so missing EAI_* properties leave the
            // matching fields null instead of failing.
            appMonDetails = new AppMonDetailsType();
            appMonDetails.setBpId(jmsMessage.getStringProperty("EAI_BPID"));
            appMonDetails.setBpName(jmsMessage.getStringProperty("EAI_BPName"));
            appMonDetails.setBoId(jmsMessage.getStringProperty("EAI_BOID"));
            appMonDetails.setCallingApp(jmsMessage.getStringProperty("EAI_CallingApp"));
            appMonDetails.setInitiator(jmsMessage.getStringProperty("EAI_Initiator"));

            // The JMS message is kept in the service object, so the operation can reach its
            // properties as well as the payload.
            serviceObject = new ServiceObjectEndpointSoapImpl(jmsMessage, requestObject, appMonDetails);

        } else {
            WebServiceMessage request = messageContext.getRequest();
            // Unlike the JMS branch, any failure here, including unmarshalling and header parsing,
            // is wrapped as a SOAP XML problem carrying only the original exception's message
            // text.
            try {
                requestObject = unmarshalRequest(request);

                // Stays an empty details object when the request has no SOAP header or no element
                // in the base namespace.
                appMonDetails = new AppMonDetailsType();
                if (request != null && request instanceof SoapMessage) {
                    SoapMessage soapMessage = (SoapMessage) request;
                    SoapHeader header = soapMessage.getSoapHeader();
                    if (header != null) {
                        Iterator<SoapHeaderElement> iter = header.examineAllHeaderElements();
                        boolean found = false;
                        // Stops at the first matching element, so any later element in the base
                        // namespace is ignored.
                        while (iter != null && iter.hasNext() && !found) {
                            SoapHeaderElement headerElement = iter.next();
                            // if header contains BUS HEADER (header element
                            // defined in the base XSD namespace)
                            if (URI_BASE.equalsIgnoreCase(headerElement.getName().getNamespaceURI())) {
                                appMonDetails = getHttpAppMonDetailsType(headerElement);
                                found = true;
                            }
                        }
                    }
                }
                // Built from the WebServiceMessage, since no JMS message exists on this path.
                serviceObject = new ServiceObjectEndpointSoapImpl(request, requestObject, appMonDetails);

            } catch (Exception ex) {
                throw new TechnicalRuntimeException(MCFErrorCode.SOAP_XML_PROBLEM.getErrorCode(), ex.getMessage());
            }

        }

        // override package and schema from @SoapEndpoint annotation (a subclass built without an
        // operation has none)
        SoapEndpoint soapEndpoint = this.operation == null ? null
                : this.operation.getClass().getAnnotation(SoapEndpoint.class);
        // The @SoapEndpoint annotation on the operation's class overrides the Java package and
        // schema of the service object built above.
        if (soapEndpoint != null) {
            serviceObject.setJavaPackage(soapEndpoint.context());
            serviceObject.setSchema(soapEndpoint.schema());

        }

        // callback for subclasses
        if (onUnmarshalRequest(messageContext, requestObject)) {
            // main
            ServiceResponse<?> serviceResponse = invokeInternal(serviceObject);
            // A null result (one-way operation, no response, NoResponseException or unknown
            // interface) leaves the response unwritten and skips onMarshalResponse.
            if (serviceResponse != null) {
                Object responseObject = serviceResponse.getPayload();
                // MessageContext.getResponse creates the response message on first access, so it
                // exists only when a payload is to be written.
                WebServiceMessage response = messageContext.getResponse();
                marshalResponse(responseObject, response);
                // Called only after the payload is written, so subclasses see the finished
                // response.
                onMarshalResponse(messageContext, requestObject, responseObject);
            }
        }
    }

    /**
     * Unmarshals the bus header element into monitoring details, falling back to an empty instance
     * when the result is not of the expected type.
     */
    private AppMonDetailsType getHttpAppMonDetailsType(SoapHeaderElement soapHeaderElement) throws Exception {
        AppMonDetailsType appMonDetailsType = new AppMonDetailsType();

        // Relies on the header element exposing a DOMResult; its node is then read back as the
        // unmarshalling source.
        DOMResult result = (DOMResult) soapHeaderElement.getResult();
        Node node = result.getNode();

        DOMSource ds = new DOMSource(node);

        // A new marshaller with schema validation is built on every call; afterPropertiesSet must
        // run before unmarshal so that the JAXB context and schema exist.
        Jaxb2Marshaller unmarshaller = new Jaxb2Marshaller();
        unmarshaller.setContextPath(BASE_PACKAGE);
        ResourceEditor resourceEditor = new ResourceEditor();
        resourceEditor.setAsText(BASE_XSD);
        unmarshaller.setSchema((Resource) resourceEditor.getValue());
        unmarshaller.afterPropertiesSet();
        Object object = unmarshaller.unmarshal(ds);
        // JAXB wraps elements without a root-element annotation in a JAXBElement, so the details
        // are taken from its value; an unwrapped or differently typed result yields the empty
        // instance.
        if (object instanceof JAXBElement) {
            Object appMonDetails = ((JAXBElement) object).getValue();
            if (appMonDetails instanceof AppMonDetailsType) {
                return (AppMonDetailsType) appMonDetails;
            }
        }
        return appMonDetailsType;
    }

    /**
     * Checks signing only for operations that have an auth configuration; otherwise it returns
     * without checks.
     */
    private void performSecurityCheck(TextMessage jmsMessage, String operation) throws JMSException {
        if (securityManager.containsAuthConfig(operation)) {
            // check signing

            String nonce = jmsMessage.getStringProperty("SBUS_AUTH_NONCE");
            String created = jmsMessage.getStringProperty("SBUS_AUTH_TIMESTAMP");
            String digest = jmsMessage.getStringProperty("SBUS_AUTH_DIGEST");
            String username = WsSecurityUtils.getUsername(jmsMessage);

            try {
                String password = securityManager.getPassword(operation, username);

                // A null password means the username has no credentials for this operation, and
                // that is treated as an authentication failure.
                if (password == null) {
                    log.warn("The sender could not be authenticated (unknown sender): operation=" + operation
                            + ", username=" + username + ", created=" + created + ", nonce=" + nonce + ", digest="
                            + digest);

                    throw new TechnicalRuntimeException(MCFErrorCode.AUTHENTICATION_FAILED.getErrorCode(),
                            "The sender of the message could not be authenticated: sender unknown (sender was: "
                            + username + ")");
                }

                boolean signingOk = WsSecurityUtils.checkSigning(password, jmsMessage);

                if (!signingOk) {
                    log.warn("The sender could not be authenticated: operation=" + operation + ", username=" + username
                            + ", created=" + created + ", nonce=" + nonce + ", digest=" + digest);

                    throw new TechnicalRuntimeException(MCFErrorCode.AUTHENTICATION_FAILED.getErrorCode(),
                            "The sender of the message could not be authenticated (sender was: " + username + ")");
                }

                log.info("signing ok: operation=" + operation + ", username=" + username);

                // Signing OK - everything is fine

            } catch (NestedRuntimeException ex) {
                log.warn("failed to check signing of message", ex);

                throw new TechnicalRuntimeException(MCFErrorCode.AUTHENTICATION_FAILED.getErrorCode(),
                        "The sender of the message could not be authenticated (technical problem)");
            }
        }
    }

    /**
     * Unmarshals the request using the registered unmarshaller.
     *
     * @param request the request message
     * @return the unmarshalled request object
     * @throws java.io.IOException if thrown by unmarshaller
     * @see #setUnmarshaller
     */
    private Object unmarshalRequest(WebServiceMessage request) throws IOException {
        // The assertion fails with an IllegalArgumentException if a subclass returns a null
        // unmarshaller.
        Unmarshaller unmarshaller = getUnmarshaller();
        Assert.notNull(unmarshaller, "No unmarshaller registered. Check configuration of endpoint.");

        try {
            long processTimeStart = System.currentTimeMillis();
            Object requestObject = MarshallingUtils.unmarshal(unmarshaller, request);
            log.debug("#Timer# unmarshalling done in " + (System.currentTimeMillis() - processTimeStart) + " ms.");

            if (log.isDebugEnabled()) {
                log.debug("Unmarshalled payload request to [" + requestObject + "]");
            }
            return requestObject;
        } catch (RuntimeException ex) {
            // With debug enabled the warning includes the stack trace; otherwise only the
            // exception text is logged, and in both cases the same exception is rethrown for
            // invoke to handle.
            if (log.isDebugEnabled()) {
                log.warn("Unmarshalling payload failed: " + ex, ex);
            } else {
                log.warn("Unmarshalling payload failed: " + ex);
            }
            throw ex;
        }
    }

    /**
     * Template method that indicates that the request object has been unmarshalled. Default implementation returns
     * {@code true}.
     * <p/>
     * This method can be overriden in subclasses to filter messages based on their content. If this method returns
     * {@code false}, no further processing of the message is performed.
     *
     * @param messageContext The current message context
     * @param requestObject  The unmarshalled request object
     * @return {@code true} to continue processing, {@code false} to stop
     */
    protected boolean onUnmarshalRequest(MessageContext messageContext, Object requestObject) throws Exception {
        // Returning false from an override stops processing before the operation is invoked, so no
        // response is produced.
        return true;
    }

    /**
     * Marshals the response object using the registered marshaller.
     *
     * @param responseObject the response object
     * @param response       the response message
     * @throws java.io.IOException if thrown by marshaller
     * @see #setMarshaller
     */
    private void marshalResponse(Object responseObject, WebServiceMessage response) throws IOException {
        Marshaller marshaller = getMarshaller();
        // As in unmarshalRequest, a null marshaller from an overridden getter fails fast with a
        // clear message.
        Assert.notNull(marshaller, "No marshaller registered. Check configuration of endpoint.");

        if (log.isDebugEnabled()) {
            log.debug("Marshalling [" + responseObject + "] to response payload");
        }
        long processTimeStart = System.currentTimeMillis();
        // Writes the payload into the response message; the timing below is logged at debug level
        // whatever the outcome of the payload debug check.
        MarshallingUtils.marshal(marshaller, responseObject, response);
        log.debug("#Timer# marshalling done in " + (System.currentTimeMillis() - processTimeStart) + " ms.");
    }

    /**
     * Template method that indicates that the response is marshalled. Default implementation is empty.
     * <p/>
     * This method can be overriden in subclasses for processing response. If response message were created then its
     * instance is also passed.
     *
     * @param messageContext The current message context
     * @param requestObject  The unmarshalled request object
     * @param responseObject The marshalled response object - null if the response is not defined
     */
    protected void onMarshalResponse(MessageContext messageContext, Object requestObject, Object responseObject) {
    }

    /**
     * Dispatches to the operation and turns its outcome into a response, null or an exception for
     * invoke.
     */
    protected ServiceResponse<?> invokeInternal(ServiceObjectEndpoint<?> request)
            throws FunctionalException, TechnicalException, FunctionalRuntimeException, TechnicalRuntimeException {

        log.debug("invokeInternal: request = " + request);
        try {

            // Checked first, so an operation implementing both interfaces is always treated as
            // one-way and its result is never marshalled.
            if (operation instanceof OnewaySoapOperation) {
                OnewaySoapOperation thisOp = (OnewaySoapOperation) operation;

                thisOp.invoke(request);
                // Tells the listener adapter through a static call that this message gets no
                // reply, before returning null.
                MCFMessageListenerAdapter.signalOneWay();
                log.info("invoke: oneway operation (no response)");

                return null;
            }

            if (operation instanceof SoapOperation) {
                SoapOperation thisOp = (SoapOperation) operation;

                ServiceResponse<?> response = thisOp.invoke(request);

                // A null result returns without signalAnswer, so the listener adapter is told of
                // neither a one-way call nor an answer.
                if (response == null) {
                    log.info("invoke: operation returned NO response (null)");
                    return response;
                }

                // Sent only for a non-null response, just before invoke marshals it.
                MCFMessageListenerAdapter.signalAnswer();
                log.debug("invoke: returning response = " + response);
                return response;
            }

            log.error("unknown operation interface");
            return null;

        } catch (NoResponseException ex) {
            log.info("NoResponseException catched: " + ex.getMessage());
            return null;

        } catch (FunctionalException ex) {

            if (log.isDebugEnabled()) {
                log.debug("invoke throws exception: " + ex);
            }
            throw ex;
        } catch (TechnicalException ex) {

            if (log.isDebugEnabled()) {
                log.debug("invoke throws exception: " + ex);
            }
            throw ex;
        } catch (FunctionalRuntimeException ex) {

            if (log.isDebugEnabled()) {
                log.debug("invoke throws exception: " + ex);
            }
            throw ex;
        } catch (TechnicalRuntimeException ex) {

            if (log.isDebugEnabled()) {
                log.debug("invoke throws exception: " + ex);
            }
            throw ex;
        } catch (RetryException ex) {

            if (log.isDebugEnabled()) {
                log.debug("invoke throws exception: " + ex);
            }
            throw ex;

            // alle unerwarteten Ausnahmen werden über die Retry logic behandelt
        } catch (RuntimeException ex) {
            // The two branches differ only in whether a non-null message is appended to the
            // warning.
            if (ex.getMessage() != null) {
                log.warn("Catched unexpected " + ex + " (" + ex.getMessage() + ") - retrying");
            } else {
                log.warn("Catched unexpected " + ex + " - retrying");
            }

            if (log.isDebugEnabled()) {
                log.debug("Catched unexpected Throwable", ex);
            }

            // The retry text joins the exception and its message; an IllegalStateException with
            // message x gives "java.lang.IllegalStateException: x (x)".
            throw new RetryException(ex + " (" + ex.getMessage() + ")");
        }
    }

    /**
     * Optional wiring; leaving it unset disables the JMS signing check in invoke.
     */
    public void setSecurityManager(WsSecurityManager securityManager) {
        this.securityManager = securityManager;
    }
}
