package com.ixvoza.mcf2.ws.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a {@link GenericSoapOperation} for its SOAP actions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SoapEndpoint {

    /**
     * The JAXB context path of the operation's messages.
     */
    String context();

    /**
     * The schema location to validate against; empty disables validation.
     */
    String schema() default "";

    String[] soapAction();

    /**
     * Whether requests must be signed.
     */
    boolean secure() default false;

}
