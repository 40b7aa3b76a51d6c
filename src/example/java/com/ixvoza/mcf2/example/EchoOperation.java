/*
 * Serves the echo SOAP action. It casts the request payload to EchoRequest and rejects a null,
 * empty or whitespace-only text by throwing a FunctionalException whose fault detail carries error
 * code EMPTY_TEXT. Any other text comes back prefixed with "echo: " and wrapped in a SOAP
 * response.
 */
package com.ixvoza.mcf2.example;

import com.ixvoza.mcf2.ws.exception.FunctionalException;
import com.ixvoza.mcf2.ws.model.impl.ServiceResponseSoap;
import com.ixvoza.mcf2.ws.service.SoapEndpoint;
import com.ixvoza.mcf2.ws.service.SoapOperation;

import de.vodafone.esb.schema.common.basetypes_esb_001.ErrorDetailsType;
import de.vodafone.esb.schema.common.basetypes_esb_001.FunctionalESBException;

import net.elrelia.mcf2.model.ServiceObjectEndpoint;
import net.elrelia.mcf2.model.ServiceResponse;

import org.springframework.util.StringUtils;

/**
 * The example operation: answers with the text it was sent, and with a functional fault for an
 * empty text.
 */
@SoapEndpoint(context = "com.ixvoza.mcf2.example", soapAction = EchoOperation.SOAP_ACTION)
public class EchoOperation implements SoapOperation {

    /**
     * The client in Example sets this same constant as the request's operation name, so both ends
     * use one value.
     */
    public static final String SOAP_ACTION = "/Example/echo";

    @Override
    public ServiceResponse<?> invoke(ServiceObjectEndpoint<?> request) throws FunctionalException {
        // The cast assumes the payload was unmarshalled to EchoRequest; any other payload type
        // fails here with a ClassCastException.
        EchoRequest echoRequest = (EchoRequest) request.getPayload();
        // StringUtils.hasText is false for null, "" and "   ", so all three become the EMPTY_TEXT
        // fault.
        if (!StringUtils.hasText(echoRequest.text)) {
            ErrorDetailsType errorDetails = new ErrorDetailsType();
            errorDetails.setErrorCode("EMPTY_TEXT");
            errorDetails.setErrorMessage("nothing to echo");
            FunctionalESBException esbException = new FunctionalESBException();
            esbException.setErrorDetails(errorDetails);
            throw new FunctionalException(esbException);
        }
        // For example, text "hi" is answered with "echo: hi".
        return new ServiceResponseSoap<EchoResponse>(new EchoResponse("echo: " + echoRequest.text));
    }

}
