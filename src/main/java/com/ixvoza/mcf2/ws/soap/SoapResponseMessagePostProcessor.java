package com.ixvoza.mcf2.ws.soap;

import javax.jms.JMSException;
import javax.jms.Message;

import net.elrelia.mcf2.sender.MessageType;

import org.springframework.jms.core.MessagePostProcessor;

/**
 * Postprocessor for
 * {@link org.springframework.jms.core.JmsTemplate#send(String, org.springframework.jms.core.MessageCreator)}
 * that fills the JMS properties of SOAP over JMS responses to the ESB.
 */
public class SoapResponseMessagePostProcessor implements MessagePostProcessor {

    private static final long serialVersionUID = 6605444169734036329L;
    
    @Override
    public Message postProcessMessage(Message message) throws JMSException {
        // Every response gets the same fixed properties, with no thread-local lookup.
        message.setJMSType(MessageType.Response.toString());
        
        // handle SBUS/SOAP metadata
        message.setStringProperty("SBUS_SOAP", "true");
        // Responses always carry an empty SOAP action instead of leaving the property unset.
        message.setStringProperty("SOAPJMS_soapAction", "");
        
        return message;
    }

}
