/*
 * A type annotation retained at runtime that names one or more services a class implements, with
 * an optional schema and context that default to empty strings.
 */
package net.elrelia.mcf2.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a JMS service implementation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EndpointService {
	
	public String[] serviceName();
	
	public String schema() default "";
	
	public String context() default "";
}
