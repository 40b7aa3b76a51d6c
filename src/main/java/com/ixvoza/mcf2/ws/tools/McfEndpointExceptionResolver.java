/*
 * Turns an exception raised while handling a SOAP request into a Server or Receiver SOAP fault
 * whose detail carries a marshalled ESB exception, or declines by returning false.
 * resolveException first picks the fault payload. The four application exception types already
 * carry one, and XML parsing and mapping failures get a new technical one. Retry, no-response and
 * all other exceptions produce no fault. The fault string comes from the payload's error details,
 * and JAXB marshals the payload into the fault detail, using the nested prefix mapper when the
 * runtime accepts it. After the detail is written, the error code, which may be null, is passed to
 * the listener adapter's signalFault.
 */
package com.ixvoza.mcf2.ws.tools;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;
import com.ixvoza.mcf2.ws.exception.FunctionalException;
import com.ixvoza.mcf2.ws.exception.FunctionalRuntimeException;
import com.ixvoza.mcf2.ws.exception.SoapException;
import com.ixvoza.mcf2.ws.exception.TechnicalException;
import com.ixvoza.mcf2.ws.exception.TechnicalRuntimeException;
import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;
import de.vodafone.esb.schema.common.basetypes_esb_001.ErrorDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.FunctionalESBException;
import de.vodafone.esb.schema.common.basetypes_esb_001.ObjectFactory;
import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

import java.util.Locale;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Result;

import net.elrelia.mcf2.exception.RetryException;
import net.elrelia.mcf2.exception.base.MCFErrorCode;
import net.elrelia.mcf2.exception.base.NoResponseException;
import net.elrelia.mcf2.listener.MCFMessageListenerAdapter;
import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.oxm.XmlMappingException;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointExceptionResolver;
import org.springframework.ws.soap.SoapBody;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapFaultDetail;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;
import org.springframework.xml.XmlException;

/**
 * Endpoint exception resolver that writes ESB exceptions as SOAP faults.
 * 
 */
public class McfEndpointExceptionResolver implements EndpointExceptionResolver {

	/**
	 * Package of the generated binding classes; a new JAXBContext is built from it each time a
	 * fault is written.
	 */
	private static final String JAXB_CONTEXT = "de.vodafone.esb.schema.common.basetypes_esb_001";

	private static final Log log = LogFactory.getLog(McfEndpointExceptionResolver.class);

    /**
     * Returns true only after a fault detail has been written into the response; false means this
     * resolver did not handle the exception, including when marshalling fails.
     */
    public boolean resolveException(MessageContext messageContext, Object endpoint, Exception ex) {

    	log.info("exception = " + ex.getClass().getName() + ", endpoint = " + endpoint);

    	Object faultInfo;
    	// Error code handed to signalFault; it stays null for functional exceptions and for
    	// technical ones without error details.
    	String appMonLogError = null;

    	if (ex instanceof TechnicalException || ex instanceof TechnicalRuntimeException || ex instanceof FunctionalException || ex instanceof FunctionalRuntimeException) {
    		// All four types are cast to SoapException here, and their fault info is cast to
    		// ESBException further down.
    		SoapException soapException = (SoapException) ex;
    		faultInfo = soapException.getFaultInfo();
    		// Only technical failures record an error code; functional ones are signalled with a
    		// null code.
    		if (ex instanceof TechnicalException || ex instanceof TechnicalRuntimeException) {
        		ESBException esbException = (ESBException) faultInfo;
    			ErrorDetailsType errorDetails = esbException.getErrorDetails();
    			if (errorDetails != null) {
    				appMonLogError = errorDetails.getErrorCode();
    			}
    		}
    	} else if (ex instanceof XmlException) {
    		// A parsing problem becomes a technical ESB exception whose message is the exception's
    		// toString.
    		faultInfo = ESBExceptionUtils.createTechnicalESBException(MCFErrorCode.SOAP_XML_PROBLEM.getErrorCode(), ex.toString());
			appMonLogError = MCFErrorCode.SOAP_XML_PROBLEM.getErrorCode();
    	} else if (ex instanceof XmlMappingException) {
    		faultInfo = ESBExceptionUtils.createTechnicalESBException(MCFErrorCode.SOAP_XML_PROBLEM.getErrorCode(), ex.toString());
			appMonLogError = MCFErrorCode.SOAP_XML_PROBLEM.getErrorCode();
    	} else if (ex instanceof RetryException) {
    		log.info("No fault necessary for RetryException: " + ex);
			// Returning false leaves the exception to other resolvers or the framework, and no
			// fault body is written.
			return false;
		} else if (ex instanceof NoResponseException) {
    		log.info("No fault necessary for NoResponseException: " + ex);
			return false;
    	} else {

    		// For any other exception, a request whose JMSType MIME header equals the Response
    		// message type is itself a response and gets no fault.
    		SoapMessage requestSoapMessage = (SoapMessage) messageContext.getRequest();

    		boolean isResponse = false;

    		if (requestSoapMessage instanceof SaajSoapMessage) {

	    	    SOAPMessage saajSoapMessage = ((SaajSoapMessage) requestSoapMessage).getSaajMessage();
	    	    MimeHeaders headers = saajSoapMessage.getMimeHeaders();
	    	    String[] jmsType = headers.getHeader("JMSType");
		    	// Exactly one header value is required; a missing or repeated JMSType header
		    	// counts as not a response.
		    	if (jmsType != null && jmsType.length == 1) {
	    	    	String mcfJmsType = jmsType[0];
	    	    	if (MessageType.Response.toString().equals(mcfJmsType)) {
	    	    		isResponse = true;
	    	    	}
		    	}
    		}

    		if (isResponse) {
        		log.info("No fault possible for Response: " + ex);
    			return false;
    		}

    		// The stack trace is added only when debug is enabled, although the entry is written
    		// at error level either way.
    		if (log.isDebugEnabled()) {
    			log.error("Can not handle unknown exception: " + ex, ex);
    		} else {
    			log.error("Can not handle unknown exception: " + ex);
    		}
			return false;
    	}

    	SoapMessage response = (SoapMessage) messageContext.getResponse();

    	SoapBody body = response.getSoapBody();

    	// Default fault string, kept when the payload has no error details or their message is
    	// null.
    	String errorMessage = "Fault";

    	ESBException esbException = (ESBException) faultInfo;
    	ErrorDetailsType errorDetails = esbException.getErrorDetails();
    	if (errorDetails != null) {
    		errorMessage = errorDetails.getErrorMessage();
    		if (errorMessage == null) {
    			errorMessage = "Fault";
    		}
    	}

    	// Adds a Server fault for SOAP 1.1 or a Receiver fault for SOAP 1.2 to the response body.
    	SoapFault fault = body.addServerOrReceiverFault(errorMessage, Locale.ENGLISH);

    	SoapFaultDetail detail = fault.addFaultDetail();

    	Result result = detail.getResult();

    	ObjectFactory objectFactory = new ObjectFactory();
    	// marshall whole ESB exception
		try {

			JAXBContext jc = JAXBContext.newInstance(JAXB_CONTEXT);
			Marshaller marshaller = jc.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

			try {
	            // This property name is specific to the JAXB reference implementation; a runtime
	            // that rejects it throws PropertyException, which is ignored below.
	            marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new NamespacePrefixMapperImpl());
			}
			catch( PropertyException e ) {
	            // prefix mapper is optional; default prefixes are used without it
			}

			// Each payload is wrapped in its JAXBElement from the ObjectFactory so that it is
			// written under its root element name.
			if (faultInfo instanceof TechnicalESBException) {
		    	marshaller.marshal(objectFactory.createTechnicalESBException((TechnicalESBException) faultInfo), result);
			} else if (faultInfo instanceof FunctionalESBException) {
		    	marshaller.marshal(objectFactory.createFunctionalESBException((FunctionalESBException) faultInfo), result);
			}
		} catch (JAXBException ex2) {
			log.error("resolveException failed", ex2);
			return false;
		}
    	// Reached only after marshalling did not throw, so no fault is signalled when marshalling
    	// fails.
    	MCFMessageListenerAdapter.signalFault(appMonLogError);
        return true;
    }

	/**
	 * Gives the schema-instance namespace the prefix xsi and the ESB base-types namespace the
	 * prefix base; every other namespace keeps the marshaller's suggestion.
	 */
	static class NamespacePrefixMapperImpl extends NamespacePrefixMapper {

		public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
			if ("http://www.w3.org/2001/XMLSchema-instance".equals(namespaceUri)) {
				return "xsi";
			}
			if ("http://www.vodafone.de/ESB/Schema/Common/BaseTypes-ESB-001".equals(namespaceUri)) {
				return "base";
			}
			return suggestion;
		}

		/**
		 * Asks the marshaller to declare the schema-instance namespace up front on the root
		 * element.
		 */
		public String[] getPreDeclaredNamespaceUris() {
			return new String[] { "http://www.w3.org/2001/XMLSchema-instance" };
		}
	}
}
