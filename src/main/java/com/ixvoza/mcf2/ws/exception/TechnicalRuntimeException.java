package com.ixvoza.mcf2.ws.exception;

import com.ixvoza.mcf2.ws.utils.ESBExceptionUtils;

import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

/**
 * Unchecked technical error of an operation; its TechnicalESBException becomes the SOAP fault
 * detail.
 */
public class TechnicalRuntimeException extends AbstractSoapRuntimeException {

    private static final long serialVersionUID = 355654180L;

    public TechnicalRuntimeException(TechnicalESBException esbException) {
        super(esbException);
    }

    public TechnicalRuntimeException(String errorCode, String errorMessage) {
        super(ESBExceptionUtils.createTechnicalESBException(errorCode, errorMessage));
    }

}
