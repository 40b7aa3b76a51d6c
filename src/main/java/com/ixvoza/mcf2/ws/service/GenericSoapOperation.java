package com.ixvoza.mcf2.ws.service;

/**
 * Marker of a SOAP operation: a {@link SoapOperation} or a {@link OnewaySoapOperation}.
 */
public interface GenericSoapOperation {

}
