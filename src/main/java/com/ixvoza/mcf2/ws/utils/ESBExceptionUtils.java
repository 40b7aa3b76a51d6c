/*
 * Builds a TechnicalESBException whose error details carry the given code and message;
 * TechnicalRuntimeException's two-string constructor relies on it. The code and message go to the
 * setters unchanged, without checks.
 */
package com.ixvoza.mcf2.ws.utils;

import de.vodafone.esb.schema.common.basetypes_esb_001.ErrorDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.TechnicalESBException;

/**
 * Builds ESB exceptions.
 */
public abstract class ESBExceptionUtils {

    public static TechnicalESBException createTechnicalESBException(String errorCode, String errorMessage) {
        ErrorDetailsType errorDetails = new ErrorDetailsType();
        errorDetails.setErrorCode(errorCode);
        errorDetails.setErrorMessage(errorMessage);
        TechnicalESBException esbException = new TechnicalESBException();
        esbException.setErrorDetails(errorDetails);
        return esbException;
    }

}
