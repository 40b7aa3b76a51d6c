/*
 * Declares the single method of an operation that takes a request and returns nothing, so a caller
 * learns of failure only through exceptions.
 */
package com.ixvoza.mcf2.ws.service;

import com.ixvoza.mcf2.ws.exception.FunctionalException;
import com.ixvoza.mcf2.ws.exception.TechnicalException;

import net.elrelia.mcf2.model.ServiceObjectEndpoint;

/**
 * A SOAP operation that sends no reply.
 */
public interface OnewaySoapOperation extends GenericSoapOperation {

    void invoke(ServiceObjectEndpoint<?> request) throws FunctionalException, TechnicalException;

}
