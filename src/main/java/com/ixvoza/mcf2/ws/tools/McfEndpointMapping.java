/*
 * Routes incoming SOAP messages to endpoint adapters by SOAP action. The constructor walks the
 * injected operations and reads each class's SoapEndpoint annotation. It builds one
 * Jaxb2Marshaller per operation from its context path and optional schema, then registers a single
 * adapter under every declared action. Startup fails on a missing annotation, an empty context, a
 * null or empty action list, or a secure endpoint without matching security config. At dispatch,
 * getEndpointInternal derives the action from the request, using a JMS-header fallback for
 * responses. It then looks the action up in the map and, failing that, in the optional fallback
 * registry.
 */
package com.ixvoza.mcf2.ws.tools;

import com.ixvoza.mcf2.ws.model.SchemaConfig;
import com.ixvoza.mcf2.ws.model.internal.SoapFallbackRegistry;
import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.service.GenericSoapOperation;
import com.ixvoza.mcf2.ws.service.SoapEndpoint;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;

import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceEditor;
import org.springframework.lang.Nullable;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.util.StringUtils;
import org.springframework.ws.context.MessageContext;
import org.springframework.ws.server.EndpointInterceptor;
import org.springframework.ws.server.endpoint.mapping.AbstractEndpointMapping;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.saaj.SaajSoapMessage;
import org.w3c.dom.ls.LSResourceResolver;

public class McfEndpointMapping extends AbstractEndpointMapping {

	private static final Log log = LogFactory.getLog(McfEndpointMapping.class);

	/**
	 * Maps SOAP action to adapter; the actions of one operation share one adapter, and a duplicate
	 * action from a later operation replaces the earlier entry.
	 */
	private Map<String, SoapEndpointAdapter> endpoints = new HashMap<String, SoapEndpointAdapter>();

	/**
	 * Optional; when it is absent, an unregistered action resolves to no endpoint.
	 */
	@Autowired(required = false)
	private SoapFallbackRegistry soapFallbackRegistry;

	private WsSecurityManager securityManager;

	private LSResourceResolver resourceResolver;

	/**
	 * Used when no operation beans exist; the map stays empty, so every lookup misses.
	 */
	public McfEndpointMapping() {
		log.info("McfEndpointMapping: No SOAP operation configured");
	}

	@Autowired(required = false)
	public McfEndpointMapping(List<GenericSoapOperation> soapOperations) {
		this(soapOperations, null);
	}

	@Autowired(required = false)
	public McfEndpointMapping(List<GenericSoapOperation> soapOperations, WsSecurityManager securityManager) {
		this(soapOperations, securityManager, null);
	}

	/**
	 * Both the security manager and the resolver may be null; the resolver passed here is what the
	 * marshallers are built with.
	 */
	@Autowired(required = false)
	public McfEndpointMapping(List<GenericSoapOperation> soapOperations, @Nullable WsSecurityManager securityManager,
			@Nullable @Qualifier("mcf2:soapSchemaResolver") LSResourceResolver resourceResolver) {

		this.securityManager = securityManager;
		this.resourceResolver = resourceResolver;

		log.info("McfEndpointMapping: Found " + soapOperations.size() + " SOAP actions");

		for (GenericSoapOperation soapOperation : soapOperations) {

			Class<? extends GenericSoapOperation> operationClass = soapOperation.getClass();
			// The annotation is looked up on the bean's runtime class, so it must be visible
			// there.
			SoapEndpoint soapEndpoint = operationClass.getAnnotation(SoapEndpoint.class);
			if (soapEndpoint == null) {
				log.error("SoapEndpoint has no SoapEndpoint annotation");
				throw new IllegalArgumentException("SoapEndpoint has no SoapEndpoint annotation");
			}

			String contextPath = soapEndpoint.context();
			if (!StringUtils.hasText(contextPath)) {
				log.error("@SoapEndpoint context must not be empty or null (" + soapOperation + ")");
				throw new IllegalArgumentException("@SoapEndpoint context must not be empty or null (" + soapOperation + ")");
			}

			// Each operation gets its own marshaller, so context paths and schemas stay separate
			// per operation.
			Jaxb2Marshaller marshaller = new Jaxb2Marshaller();

			if (resourceResolver != null) {
				marshaller.setSchemaResourceResolver(resourceResolver);
			}

			marshaller.setContextPath(contextPath);

			// if soapEndpoint does not provide a schema try to ask schema from operation
			String schemaPath = soapEndpoint.schema();
			// An explicit schema on the annotation wins. For example, with schema left empty, an
			// operation implementing SchemaConfig whose getSchema returns a path has its messages
			// validated against that path.
			if (!StringUtils.hasText(schemaPath) && soapOperation instanceof SchemaConfig) {
				schemaPath = ((SchemaConfig) soapOperation).getSchema();
			}

			if (StringUtils.hasText(schemaPath)) {
				ResourceEditor resourceEditor = new ResourceEditor();
				// ResourceEditor turns a location string, such as a classpath location, into a
				// Spring Resource.
				resourceEditor.setAsText(schemaPath);
				marshaller.setSchema((Resource) resourceEditor.getValue());
			} else {
				log.warn("empty schema (validation disabled): " + soapOperation);
			}

			try {
				// Initialises the JAXB context and schema now, so configuration errors stop
				// startup instead of surfacing on the first request.
				marshaller.afterPropertiesSet();
			} catch (Exception ex) {
				log.error("failed to create Jaxb2Marshaller: " + ex, ex);
				throw new RuntimeException("failed to create Jaxb2Marshaller", ex);
			}

			SoapEndpointAdapter soapEndpointAdapter = new SoapEndpointAdapter(marshaller, soapOperation);

			String[] soapActions = soapEndpoint.soapAction();
			if (soapActions == null) {
				log.error("@SoapEndpoint soapAction must not be null");
				throw new IllegalArgumentException("@SoapEndpoint soapAction must not be null");
			}
			if (soapActions.length == 0) {
				log.error("@SoapEndpoint soapAction must not be empty");
				throw new IllegalArgumentException("@SoapEndpoint soapAction must not be empty");
			}

			// Actions are registered before the security check below; a failing check still aborts
			// the whole constructor.
			for (int i = 0; i < soapActions.length; i++) {
				String soapAction = soapActions[i];
				log.info("registering SOAP action: " + soapAction + " (with " + soapOperation + ")");
				endpoints.put(soapAction, soapEndpointAdapter);
			}

			// Set even when null, because non-secure endpoints accept a missing manager.
			soapEndpointAdapter.setSecurityManager(securityManager);

			if (soapEndpoint.secure()) {
				if (securityManager == null) {
					log.error("@SoapEndpoint demands security but no SecurityManager available");
					throw new IllegalArgumentException("@SoapEndpoint demands security but no SecurityManager available");
				}
				// check the security config
				for (int i = 0; i < soapActions.length; i++) {
					String soapAction = soapActions[i];
					// Every action of a secure endpoint needs its own auth config; a single
					// missing action fails startup.
					if (!securityManager.containsAuthConfig(soapAction)) {
						log.error("@SoapEndpoint demands security but no AuthConfig found for action for " + soapAction);
						throw new IllegalArgumentException("@SoapEndpoint demands security but no AuthConfig found for " + soapAction);
					}
				}
			}
		}

	}

	/**
	 * Optional setter that applies every EndpointInterceptor bean found by autowiring to this
	 * mapping.
	 */
	@Autowired(required = false)
	public void setInterceptorsAutowire(EndpointInterceptor[] interceptors) {
		super.setInterceptors(interceptors);
	}

	protected Object getEndpointInternal(MessageContext messageContext) throws Exception {

		SoapMessage soapMessage = (SoapMessage) messageContext.getRequest();

		// Gets the action from the SOAPAction value or a single SOAPAction MIME header, with
		// quotes removed.
		String soapAction = getSoapAction(soapMessage);

        if (!StringUtils.hasText(soapAction) && soapMessage instanceof SaajSoapMessage) {

    	    SOAPMessage saajSoapMessage = ((SaajSoapMessage) soapMessage).getSaajMessage();
    	    MimeHeaders headers = saajSoapMessage.getMimeHeaders();
    	    String[] jmsType = headers.getHeader("JMSType");
	    	if (jmsType != null && jmsType.length == 1) {
    	    	String mcfJmsType = jmsType[0];
    	    	// A response carries no SOAPAction, so it is routed by service name. For example,
    	    	// an SBUS_Servicename value X becomes the key response~X, which an operation must
    	    	// declare as a soapAction to receive it.
    	    	if (MessageType.Response.toString().equals(mcfJmsType)) {
    	    		// MCF response without SOAPAction
    	    		jmsType = headers.getHeader("SBUS_Servicename");
    		    	if (jmsType != null && jmsType.length == 1) {
	    	    		// use the service name as "soapAction" for routing the response
	    	    		soapAction = "response~" + jmsType[0];
	    	    		log.debug("SOAP action (Response SERVICE_NAME fallback): " + soapAction);
    		    	}
    	    	}
	    	}
        }

		// A null or blank action finds nothing here unless such a key was registered.
		SoapEndpointAdapter endpoint = endpoints.get(soapAction);
		if (endpoint == null) {

			if (soapFallbackRegistry != null) {
				// Fallback adapters are built afresh for each request and are never stored in the
				// map.
				GenericSoapOperation soapOperation = soapFallbackRegistry.getSoapOperation(soapAction);
				Marshaller marshaller = soapFallbackRegistry.getMarshaller(soapAction);

				try {
					endpoint = new SoapEndpointAdapter(marshaller, soapOperation);
					endpoint.setSecurityManager(securityManager);
				} catch (IllegalArgumentException ex) {
					log.warn("fallback registry failed", ex);
				}
			}

			if (endpoint == null) {
				if (StringUtils.hasText(soapAction)) {
					log.info("No configured endpoint found for SOAP action: \"" + soapAction + "\"");
				} else {
					log.info("No configured endpoint found for SOAP action: \"" + soapAction + "\" (empty string)");
				}

				// List all registered SOAP actions
				showRegisteredSoapActions();
			}
		}
		// Null tells the framework that this mapping has no endpoint for the message.
		return endpoint;
	}

	/**
	 * shows the registered soap actions
	 */
	protected void showRegisteredSoapActions() {

		// Diagnostic only; the empty-registry warning appears even when debug is off, while the
		// action listing needs debug.
		Collection<String> soapActions = endpoints.keySet();

		if (soapActions != null) {

			int soapActionCount = soapActions.size();
			if (soapActionCount == 0) {
				log.warn("NO registered SOAP action found");
			} else {
				if (log.isDebugEnabled()) {
					log.debug("SOAP registry contains " + soapActionCount + " SOAP actions");
				}
			}

			if (log.isDebugEnabled()) {
				for (String soapAction : soapActions) {
					log.debug("registered SOAP action: " + soapAction);
				}
			}
		} else {
			log.warn("SOAP actions registry entry list is NULL");
		}
	}

	/**
	 * Convenience method to determine the SOAP Action of any given Web Service message.
	 * 
	 * @param soapMessage
	 *            the SOAP message to introspect
	 * @return the value of the SOAP Action header
	 */
	public static String getSoapAction(SoapMessage soapMessage) {
		// Tries the message's own action first, then the MIME header; quotes are stripped on both
		// paths, so a value of "urn:op" including the quotes becomes urn:op.
		String soapAction = soapMessage.getSoapAction();
		log.debug("SOAP action (action): " + soapAction);
		if (soapAction != null) {
			// the client may wrap the action in additional quotes
			soapAction = soapAction.replace("\"", "");
		}
		if (!StringUtils.hasText(soapAction) && soapMessage instanceof SaajSoapMessage) {
			SOAPMessage saajSoapMessage = ((SaajSoapMessage) soapMessage).getSaajMessage();
			MimeHeaders headers = saajSoapMessage.getMimeHeaders();
			String[] soapActionHeaders = headers.getHeader("SOAPAction");
			// Exactly one header value is used; zero or several values are ignored, and the blank
			// action is returned as is.
			if (soapActionHeaders != null && soapActionHeaders.length == 1) {
				soapAction = soapActionHeaders[0];
				log.debug("SOAP action (SOAPJMS_soapAction fallback): " + soapAction);
			}
		}
		if (soapAction != null) {
			soapAction = soapAction.replace("\"", "");
		}
		return soapAction;
	}

	/**
	 * Optional; when absent, marshallers use default schema resolution. The marshallers are built in
	 * the constructor, so a resolver set here reaches them only when it was handed to the constructor.
	 */
	@Autowired(required = false)
	@Qualifier("mcf2:soapSchemaResolver")
	public void setResourceResolver(LSResourceResolver resourceResolver) {
		this.resourceResolver = resourceResolver;
	}

}
