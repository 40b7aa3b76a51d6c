package com.ixvoza.mcf2.ws.exception;

import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

/**
 * Checked technical error of an operation; its TechnicalESBException becomes the SOAP fault detail.
 */
public class TechnicalException extends AbstractSoapException {

    private static final long serialVersionUID = 853193806L;

    public TechnicalException(TechnicalESBException esbException) {
        super(esbException);
    }

}
