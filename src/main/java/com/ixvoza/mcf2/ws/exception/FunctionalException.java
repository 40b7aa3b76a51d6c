package com.ixvoza.mcf2.ws.exception;

import de.vodafone.esb.schema.common.basetypes_esb_001.FunctionalESBException;

/**
 * Checked functional error of an operation; its FunctionalESBException becomes the SOAP fault detail.
 */
public class FunctionalException extends AbstractSoapException {

    private static final long serialVersionUID = 29358045L;

    public FunctionalException(FunctionalESBException esbException) {
        super(esbException);
    }

}
