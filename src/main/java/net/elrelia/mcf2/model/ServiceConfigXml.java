/*
 * Holds a service configuration: a required service name, an optional schema and context, and an
 * optional Service implementation. Each constructor checks its own set of arguments and leaves the
 * fields it does not take as null. All fields are final, so an instance never changes after
 * construction. isIdentical compares two configs by schema and context with null-aware equality.
 * It compares services by reference, and only when both sides have one; the service name is never
 * compared.
 */
package net.elrelia.mcf2.model;

import java.io.Serializable;

import net.elrelia.mcf2.service.EndpointService;
import net.elrelia.mcf2.service.Service;

/**
 * Implements a ServiceConfig for the Spring configuration.
 */
public class ServiceConfigXml implements ServiceConfig, Serializable {
	
	/**
	 * A fixed value means deserialization does not depend on a serialVersionUID computed from the
	 * class shape.
	 */
	private static final long serialVersionUID = -7580594517472777783L;
	
	private final String serviceName;
	
	private final String schema;
	
	private final String context;
	
	/**
	 * Because the field is transient, a deserialized instance has a null service, and isIdentical
	 * then skips the service comparison for it.
	 */
	private final transient Service serviceImpl;
	
	/**
	 * Rejects a null or empty value for each of the three strings; there is no service
	 * implementation here.
	 */
	public ServiceConfigXml(String serviceName, String schema, String context) throws IllegalArgumentException {
		if (serviceName == null) {
			throw new IllegalArgumentException("ServiceName in ServiceConfigXml not defined");
		}
		if (serviceName.length() == 0) {
			throw new IllegalArgumentException("ServiceName in ServiceConfigXml is empty");
		}
		if (schema == null) {
			throw new IllegalArgumentException("Schema in ServiceConfigXml not defined");
		}
		if (schema.length() == 0) {
			throw new IllegalArgumentException("Schema in ServiceConfigXml is empty");
		}
		if (context == null) {
			throw new IllegalArgumentException("Context in ServiceConfigXml not defined");
		}
		if (context.length() == 0) {
			throw new IllegalArgumentException("Context in ServiceConfigXml is empty");
		}
		
		this.serviceName = serviceName;
		this.schema = schema;
		this.context = context;
		this.serviceImpl = null;
		
	}
	
	/**
	 * Config from a name only; getSchema and getContext return null for it.
	 */
	public ServiceConfigXml(String serviceName) throws IllegalArgumentException {
		if (serviceName == null) {
			throw new IllegalArgumentException("ServiceName in ServiceConfigXml not defined");
		}
		if (serviceName.length() == 0) {
			throw new IllegalArgumentException("ServiceName in ServiceConfigXml is empty");
		}
		
		this.serviceName = serviceName;
		this.schema = null;
		this.context = null;
		this.serviceImpl = null;
	}
	
	/**
	 * Unlike the three-string constructor, empty schema or context strings are accepted here; only
	 * null is rejected.
	 */
	public ServiceConfigXml(String serviceName, String schema, String context, Service service)
			throws IllegalArgumentException {
		if (serviceName == null) {
			throw new IllegalArgumentException("ServiceName in ServiceConfigXml not defined");
		}
		if (serviceName.length() == 0) {
			throw new IllegalArgumentException("ServiceName in ServiceConfigXml is empty");
		}
		
		if (schema == null) {
			throw new IllegalArgumentException("Schema in ServiceConfigXml not defined");
		}
		if (context == null) {
			throw new IllegalArgumentException("Context in ServiceConfigXml not defined");
		}
		
		if (service == null) {
			throw new IllegalArgumentException("Service in ServiceConfigXml not defined");
		}
		
		this.serviceName = serviceName;
		this.schema = schema;
		this.context = context;
		this.serviceImpl = service;
	}
	
	public ServiceConfigXml(String serviceName, Service serviceImpl) throws IllegalArgumentException {
		if (serviceName == null) {
			throw new IllegalArgumentException("ServiceName in ServiceConfigXml not defined");
		}
		if (serviceName.length() == 0) {
			throw new IllegalArgumentException("ServiceName in ServiceConfigXml is empty");
		}
		
		if (serviceImpl == null) {
			throw new IllegalArgumentException("Service in ServiceConfigXml not defined");
		}
		
		this.serviceName = serviceName;
		this.serviceImpl = serviceImpl;
		this.schema = null;
		this.context = null;
	}
	
	/**
	 * Reads name, schema and context from the EndpointService annotation on the service's runtime
	 * class. serviceName is an array there and must hold exactly one entry. Schema and context are
	 * taken without null or empty checks.
	 */
	public ServiceConfigXml(Service service) throws IllegalArgumentException {
		
		if (service == null) {
			throw new IllegalArgumentException("Service in ServiceConfigXml not defined");
		}
		
		EndpointService endpointServiceAnnotation = service.getClass().getAnnotation(EndpointService.class);
		
		// check the annotation
		if (endpointServiceAnnotation == null) {
			throw new IllegalArgumentException("Service has no EndpointService annotation");
		}
		
		if (endpointServiceAnnotation.serviceName().length == 0) {
			throw new IllegalArgumentException("ServiceName in EndpointService annotation is empty");
		}
		
		if (endpointServiceAnnotation.serviceName().length > 1) {
			throw new IllegalArgumentException("Multiple ServiceNames in EndpointService annotation not allowed");
		}
		
		this.serviceName = endpointServiceAnnotation.serviceName()[0];
		this.schema = endpointServiceAnnotation.schema();
		this.context = endpointServiceAnnotation.context();
		this.serviceImpl = service;
	}
	
	@Override
	public String getServiceName() {
		return this.serviceName;
	}
	
	@Override
	public Service getServiceImpl() {
		return this.serviceImpl;
	}
	
	
	public String getSchema() {
		return this.schema;
	}
	
	
	public String getContext() {
		return this.context;
	}
	
	/**
	 * @see ServiceConfig#isIdentical(ServiceConfig)
	 */
	@Override
	public boolean isIdentical(ServiceConfig other) throws NullPointerException {
		
		// A null argument throws rather than returning false.
		if (other == null) {
			throw new NullPointerException("ServiceConfig is null.");
		}
		
		// different classes are definitely not equal
		if (!(other instanceof ServiceConfigXml))
			return false;
		
		// cast other to ServiceConfigXml
		ServiceConfigXml otherConfig = (ServiceConfigXml) other;
		
		// different schema are not equal
		// 1) null schema
		if (otherConfig.getSchema() == null) {
			// Both null counts as equal. For example, null against "s1" is not identical, and "s1"
			// against "s1" passes on to the context check.
			if (this.schema != null)
				return false;
		}
		// 2) compare non-null schema
		else if (this.schema == null || !this.schema.equals(otherConfig.getSchema()))
			return false;
		
		// different context are not equal
		// 1) null context
		if (otherConfig.getContext() == null) {
			// Same null-aware rule as for schema: both null is equal, and one null against a value
			// is different.
			if (this.context != null)
				return false;
		}
		// 2) compare non-null context
		else if (this.context == null || !this.context.equals(otherConfig.getContext()))
			return false;
		
		// different service (if one of the service is null ignore it)
		if (this.serviceImpl != null && otherConfig.getServiceImpl() != null)
			if (this.serviceImpl != otherConfig.getServiceImpl())
				return false;
		
		// not identified as different
		return true;
		
	}
	
	@Override
	public String toString() {
		// Unset fields print as "null", e.g. ServiceConfigXml[name, null, null, null] for the
		// name-only constructor.
		return "ServiceConfigXml[" + this.serviceName + ", " + this.schema + ", " + this.context + ", "
				+ this.serviceImpl + "]";
	}
}
