package com.ixvoza.mcf2.ws.exception;

import de.vodafone.esb.schema.common.basetypes_esb_001.FunctionalESBException;

/**
 * Unchecked functional error of an operation; its FunctionalESBException becomes the SOAP fault
 * detail.
 */
public class FunctionalRuntimeException extends AbstractSoapRuntimeException {

    private static final long serialVersionUID = 101199968L;

    public FunctionalRuntimeException(FunctionalESBException esbException) {
        super(esbException);
    }

}
