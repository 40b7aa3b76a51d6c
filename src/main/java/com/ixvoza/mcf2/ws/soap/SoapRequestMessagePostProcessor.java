/*
 * Fills the JMS properties of an outgoing SOAP-over-JMS request in a fixed order. It first sets
 * the message type, then the SBUS correlation ID and AppMon fields from the current
 * ServiceRequestSoap, then the SOAP action and target service parsed from SOAPJMS_contentType, and
 * last a signature for secure operations. The request object comes from McfWebServiceTemplate;
 * when it is absent, only the type and SOAP properties are written. It returns the same message
 * instance it was given.
 */
package com.ixvoza.mcf2.ws.soap;

import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.security.WsSecurityUtils;
import com.ixvoza.mcf2.ws.tools.McfWebServiceTemplate;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import javax.jms.JMSException;
import javax.jms.Message;

import net.elrelia.mcf2.sender.MessageType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedRuntimeException;
import org.springframework.jms.core.MessagePostProcessor;
import org.springframework.util.StringUtils;

/**
 * Postprocessor for
 * {@link org.springframework.jms.core.JmsTemplate#send(String, org.springframework.jms.core.MessageCreator)}
 * that fills all necessary JMS properties for SOAP over JMS
 * communication with ESB. This postprocessor relies on extra
 * information on thread local basis that is generated and filled
 * by {@link McfWebServiceTemplate}.
 */
public class SoapRequestMessagePostProcessor implements MessagePostProcessor {

    private static final String PARAMETER_ACTION = "action=\"";
    /**
     * Length of the action=" prefix, eight characters, used to skip to the first character of the
     * action value.
     */
    private static final int PARAMETER_ACTION_LEN = PARAMETER_ACTION.length();

    private static final long serialVersionUID = 6605444169734036329L;
    
    private static final Log log = LogFactory.getLog(SoapRequestMessagePostProcessor.class);

    /**
     * Optional bean; when none is injected, signing is skipped.
     */
    @Autowired(required=false)
    private WsSecurityManager securityManager;
    
    @Override
    public Message postProcessMessage(Message message) throws JMSException {
        message.setJMSType(MessageType.Request.toString());
        
        // handle SBUS/AppMon metadata
        ServiceRequestSoap<?> serviceRequestSoap = McfWebServiceTemplate.getServiceRequestSoap();
        if (serviceRequestSoap != null) {
            String sbusCorrelationID = serviceRequestSoap.getSbusCorrelationID();
            // An empty or blank correlation ID is not written at all.
            if (StringUtils.hasText(sbusCorrelationID)) {
                message.setStringProperty("SBUS_CorrelationID", sbusCorrelationID);
            }
            
            AppMonDetailsType appMon = serviceRequestSoap.getAppMonDetails();
            if (appMon != null) {
                // Each AppMon value is copied as it is, so a null field is passed straight to
                // setStringProperty.
                message.setStringProperty("EAI_BPID", appMon.getBpId());
                message.setStringProperty("EAI_BPName", appMon.getBpName());
                message.setStringProperty("EAI_BOID", appMon.getBoId());
                message.setStringProperty("EAI_CallingApp", appMon.getCallingApp());
                message.setStringProperty("EAI_Initiator", appMon.getInitiator());
            }
        }
        
        // handle SBUS/SOAP metadata: the SOAP action is taken from the
        // action parameter of SOAPJMS_contentType
        message.setStringProperty("SBUS_SOAP", "true");
        String contentType = message.getStringProperty("SOAPJMS_contentType");
        if (contentType != null) {
            int pos = contentType.indexOf(PARAMETER_ACTION);
            if (pos != -1) {
                // For a content type of text/xml; action="/OrderService/create", the text after
                // the prefix is /OrderService/create" and the action is the part before the
                // closing quote, /OrderService/create. Without a closing quote, no action
                // properties are set and nothing is logged.
                String substr = contentType.substring(pos + PARAMETER_ACTION_LEN);
                int endpos = substr.indexOf('"');
                if (endpos != -1) {
                    String action = substr.substring(0, endpos);
                    message.setStringProperty("SOAPJMS_soapAction", action);
                    message.setStringProperty("SOAPAction", action);
                    if (action.length() > 1) {
                        // The search starts at index 1 to skip a leading slash; for
                        // /OrderService/create the next slash is at index 13, which gives the
                        // target service OrderService. An action of one character, or one with no
                        // second slash, sets no target service.
                        pos = action.indexOf("/", 1);
                        if (pos != -1) {
                            message.setStringProperty("SOAPJMS_targetService", action.substring(1, pos));
                        }
                    }
                    // The same action string is written to both service name properties.
                    message.setStringProperty("SBUS_Servicename", action);
                    message.setStringProperty("SBUS_Orig_Servicename", action);
                }
            } else {
                log.warn("\"action\" parameter not found in property SOAPJMS_contentType");
            }
        } else {
            log.warn("Property SOAPJMS_contentType not found.");
        }
        
        // sign messages of secure operations
        if (securityManager != null && serviceRequestSoap != null) {
            String operationName = serviceRequestSoap.getOperationName();
            // A message is signed only when the operation name has text and the security manager
            // marks the operation as secure.
            if (StringUtils.hasText(operationName) && securityManager.isSecureOperation(operationName)) {
                try {
                    String username = securityManager.getEndpointName();
                    String password = securityManager.getClientPassword(operationName);
                    WsSecurityUtils.signMessage(username, password, message);
                    if (log.isDebugEnabled()) {
                        log.debug("message signed with " + username);
                    }
                } catch (NestedRuntimeException ex) {
                    log.warn("failed to sign message", ex);
                    throw ex;
                }
            }
        }
        
        return message;
    }

}
