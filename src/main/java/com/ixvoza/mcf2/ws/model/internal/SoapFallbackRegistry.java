package com.ixvoza.mcf2.ws.model.internal;

import com.ixvoza.mcf2.ws.service.GenericSoapOperation;

import org.springframework.oxm.Marshaller;

/**
 * Implemented by the application to serve SOAP actions that no {@code @SoapEndpoint} names.
 */
public interface SoapFallbackRegistry {

    GenericSoapOperation getSoapOperation(String soapAction);

    /**
     * @return a marshaller that is also an Unmarshaller
     */
    Marshaller getMarshaller(String soapAction);

}
