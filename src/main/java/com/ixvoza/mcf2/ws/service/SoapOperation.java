package com.ixvoza.mcf2.ws.service;

import com.ixvoza.mcf2.ws.exception.FunctionalException;
import com.ixvoza.mcf2.ws.exception.TechnicalException;

import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;

/**
 * A request/response SOAP operation.
 */
public interface SoapOperation extends GenericSoapOperation {

    /**
     * @return the answer, or null to send none
     */
    ServiceResponse<?> invoke(ServiceObjectEndpoint<?> request) throws FunctionalException, TechnicalException;

}
