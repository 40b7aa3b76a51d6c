package com.ixvoza.mcf2.ws.exception;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;

/**
 * An exception that carries an ESBException as the detail of its SOAP fault.
 */
public interface SoapException {

    ESBException getFaultInfo();

}
