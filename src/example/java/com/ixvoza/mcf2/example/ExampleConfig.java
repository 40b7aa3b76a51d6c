/*
 * Builds one Spring context that holds both ends of SOAP over JMS: an in-memory ActiveMQ broker, a
 * connection factory to it and a shared SOAP 1.2 message factory. On the service side a listener
 * container reads REQUEST_QUEUE and hands each message to the listener adapter. The adapter passes
 * it to a SoapMessageDispatcher, which looks up the operation through McfEndpointMapping and turns
 * exceptions into faults through McfEndpointExceptionResolver. On the client side
 * McfWebServiceTemplate sends over McfJmsMessageSender. Spring creates the beans in dependency
 * order, so the broker is running before any connection to it is made.
 */
package com.ixvoza.mcf2.example;

import com.ixvoza.mcf2.ws.interceptor.HeaderLoggingEndpointInterceptor;
import com.ixvoza.mcf2.ws.interceptor.PayloadLoggingEndpointInterceptor;
import com.ixvoza.mcf2.ws.security.WsSecurityManager;
import com.ixvoza.mcf2.ws.service.GenericSoapOperation;
import com.ixvoza.mcf2.ws.soap.SoapRequestMessagePostProcessor;
import com.ixvoza.mcf2.ws.soap.SoapResponseMessagePostProcessor;
import com.ixvoza.mcf2.ws.tools.McfEndpointExceptionResolver;
import com.ixvoza.mcf2.ws.tools.McfEndpointMapping;
import com.ixvoza.mcf2.ws.tools.McfWebServiceTemplate;
import com.ixvoza.mcf2.ws.tools.OneWayMessageSender;

import java.util.Collections;
import java.util.List;

import javax.jms.ConnectionFactory;

import net.elrelia.mcf2.listener.MCFMessageListenerAdapter;
import net.elrelia.mcf2.listener.MCFMessageListenerContainer;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.ws.soap.SoapVersion;
import org.springframework.ws.soap.saaj.SaajSoapMessageFactory;
import org.springframework.ws.soap.server.SoapMessageDispatcher;
import org.springframework.ws.transport.WebServiceMessageSender;
import org.springframework.ws.transport.jms.McfJmsMessageSender;

/**
 * Wires the library as its users do: an embedded broker, the service side listening on
 * {@link #REQUEST_QUEUE} and the client side.
 */
@Configuration
public class ExampleConfig {

    /**
     * The listener container and the client's sendAndReceive call in Example must both use this
     * name, or requests are never picked up.
     */
    public static final String REQUEST_QUEUE = "example.request";

    /**
     * The context calls stop on the broker when it closes.
     */
    @Bean(destroyMethod = "stop")
    public BrokerService broker() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("example");
        // Not persistent and without JMX, so messages live only in memory for the length of the
        // run.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // The broker is started here because the connection factory's vm URI uses create=false and
        // needs the broker to exist already.
        broker.start();
        return broker;
    }

    @Bean
    public ConnectionFactory connectionFactory(BrokerService broker) {
        return new ActiveMQConnectionFactory("vm://" + broker.getBrokerName() + "?create=false");
    }

    @Bean
    public SaajSoapMessageFactory messageFactory() {
        SaajSoapMessageFactory messageFactory = new SaajSoapMessageFactory();
        // Client and service share this factory, so both ends build SOAP 1.2 messages.
        messageFactory.setSoapVersion(SoapVersion.SOAP_12);
        return messageFactory;
    }

    // service side

    @Bean
    public EchoOperation echoOperation() {
        return new EchoOperation();
    }

    @Bean
    public PayloadLoggingEndpointInterceptor payloadLoggingInterceptor() {
        return new PayloadLoggingEndpointInterceptor();
    }

    @Bean
    public HeaderLoggingEndpointInterceptor headerLoggingInterceptor() {
        return new HeaderLoggingEndpointInterceptor();
    }

    @Bean
    public McfEndpointMapping endpointMapping(List<GenericSoapOperation> soapOperations,
            ObjectProvider<WsSecurityManager> securityManager) {
        // Spring injects every GenericSoapOperation bean (here only echoOperation). getIfAvailable
        // passes null when no WsSecurityManager bean exists, as in this configuration.
        return new McfEndpointMapping(soapOperations, securityManager.getIfAvailable());
    }

    @Bean
    public McfEndpointExceptionResolver exceptionResolver() {
        return new McfEndpointExceptionResolver();
    }

    @Bean
    public SoapMessageDispatcher messageDispatcher(McfEndpointMapping endpointMapping,
            McfEndpointExceptionResolver exceptionResolver) {
        SoapMessageDispatcher dispatcher = new SoapMessageDispatcher();
        // The dispatcher consults only this one mapping and this one exception resolver.
        dispatcher.setEndpointMappings(Collections.singletonList(endpointMapping));
        dispatcher.setEndpointExceptionResolvers(Collections.singletonList(exceptionResolver));
        return dispatcher;
    }

    @Bean
    public MCFMessageListenerAdapter listenerAdapter(SaajSoapMessageFactory messageFactory,
            SoapMessageDispatcher messageDispatcher) {
        MCFMessageListenerAdapter adapter = new MCFMessageListenerAdapter();
        adapter.setMessageFactory(messageFactory);
        // The adapter's setMessageReceiver wraps the dispatcher, so JMSType and SBUS_Servicename
        // are copied into the SOAP MIME headers before dispatch.
        adapter.setMessageReceiver(messageDispatcher);
        adapter.setPostProcessor(new SoapResponseMessagePostProcessor());
        return adapter;
    }

    @Bean
    public MCFMessageListenerContainer listenerContainer(ConnectionFactory connectionFactory,
            MCFMessageListenerAdapter listenerAdapter) {
        MCFMessageListenerContainer container = new MCFMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // Must equal the destination the client sends to.
        container.setDestinationName(REQUEST_QUEUE);
        container.setMessageListener(listenerAdapter);
        return container;
    }

    // client side

    @Bean
    public SoapRequestMessagePostProcessor requestPostProcessor() {
        return new SoapRequestMessagePostProcessor();
    }

    @Bean
    public McfWebServiceTemplate webServiceTemplate(SaajSoapMessageFactory messageFactory,
            ConnectionFactory connectionFactory, SoapRequestMessagePostProcessor requestPostProcessor) {
        McfJmsMessageSender messageSender = new McfJmsMessageSender(connectionFactory);
        // The sender passes this post processor on to each connection it creates.
        messageSender.setPostProcessor(requestPostProcessor);
        McfWebServiceTemplate template = new McfWebServiceTemplate(messageFactory);
        // The template is given the one-way wrapper first and the plain JMS sender second; both
        // are backed by the same JMS sender and therefore share its post processor.
        template.setMessageSenders(new WebServiceMessageSender[] { new OneWayMessageSender(messageSender),
                messageSender });
        return template;
    }

}
