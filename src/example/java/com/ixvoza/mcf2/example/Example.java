package com.ixvoza.mcf2.example;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.tools.McfWebServiceTemplate;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import net.elrelia.mcf2.model.ServiceResponse;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.ws.soap.client.SoapFaultClientException;

/**
 * Starts a broker, the example service and a client, sends the text given on the command line to
 * the example operation and prints its answer (or the fault, for an empty text).
 */
public class Example {

    public static void main(String[] args) {
        String text = args.length > 0 ? args[0] : "";
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class);
        try {
            ServiceRequestSoap<EchoRequest> request = new ServiceRequestSoap<EchoRequest>(new EchoRequest(text), "",
                    "com.ixvoza.mcf2.example");
            request.setOperationName(EchoOperation.SOAP_ACTION);
            AppMonDetailsType appMon = new AppMonDetailsType();
            appMon.setCallingApp("example");
            request.setAppMonDetails(appMon);
            try {
                ServiceResponse<EchoResponse> response = context.getBean(McfWebServiceTemplate.class)
                        .sendAndReceive(request, 10000, ExampleConfig.REQUEST_QUEUE, null);
                System.out.println(response == null ? "no answer" : response.getPayload().text);
            } catch (SoapFaultClientException ex) {
                System.out.println("fault: " + ex.getFaultStringOrReason());
            }
        } finally {
            context.close();
        }
    }

}
