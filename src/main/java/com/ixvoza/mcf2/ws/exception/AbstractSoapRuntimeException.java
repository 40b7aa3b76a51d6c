/*
 * Unchecked counterpart of the checked SOAP exception base. It stores an ESBException fault
 * object, optionally with a cause, and returns it from getFaultInfo, so it can be thrown without
 * being declared.
 */
package com.ixvoza.mcf2.ws.exception;

import de.vodafone.esb.schema.common.basetypes_esb_001.ESBException;

public abstract class AbstractSoapRuntimeException extends RuntimeException
        implements
            SoapException {

    private static final long serialVersionUID = 2908712190076157802L;

    private ESBException esbException;

    public AbstractSoapRuntimeException(ESBException esbException) {
        this.esbException = esbException;
    }
    
    public AbstractSoapRuntimeException(ESBException esbException, Throwable cause) {
        super(cause);
        this.esbException = esbException;
    }    

    @Override
    public ESBException getFaultInfo() {
        return esbException;
    }

}
