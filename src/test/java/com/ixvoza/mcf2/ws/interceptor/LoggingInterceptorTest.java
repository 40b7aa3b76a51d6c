/*
 * Checks that the payload and header logging interceptors write to log4j only at DEBUG level. The
 * test attaches an in-memory appender to both interceptor loggers, then makes a normal echo call
 * and an empty-text call that ends in a SOAP fault. It matches the captured lines for the request,
 * response, header and fault entries. Next it raises both loggers to INFO, repeats the two calls
 * and expects nothing to be captured. The finally block restores appender, additivity and level,
 * because log4j loggers are global to the JVM.
 */
package com.ixvoza.mcf2.ws.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoza.mcf2.example.EchoOperation;
import com.ixvoza.mcf2.example.EchoRequest;
import com.ixvoza.mcf2.example.ExampleConfig;
import com.ixvoza.mcf2.ws.model.impl.ServiceRequestSoap;
import com.ixvoza.mcf2.ws.tools.McfWebServiceTemplate;
import com.ixvoza.mcf2.ws.tools.SoapOverJmsTest;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.ws.soap.client.SoapFaultClientException;

/**
 * The logging interceptors log payloads and headers at debug level, through log4j.
 */
public class LoggingInterceptorTest {

    /**
     * Sends one echo request whose AppMon details carry a calling app, waiting up to 10000 ms for
     * the answer. A SoapFaultClientException is swallowed so the empty-text call can run through
     * here too; the fault is checked through its log entry instead.
     */
    static void call(McfWebServiceTemplate template, String text) {
        ServiceRequestSoap<EchoRequest> request = SoapOverJmsTest.request(new EchoRequest(text),
                EchoOperation.SOAP_ACTION);
        AppMonDetailsType appMon = new AppMonDetailsType();
        appMon.setCallingApp("logged-app");
        request.setAppMonDetails(appMon);
        try {
            template.sendAndReceive(request, 10000, ExampleConfig.REQUEST_QUEUE, null);
        } catch (SoapFaultClientException expected) {
        }
    }

    @Test
    public void payloadsAndHeadersAreLoggedAtDebugOnly() {
        // Appends are synchronized on the builder because StringBuilder is not thread-safe and the
        // interceptors may log on listener threads rather than the test thread.
        final StringBuilder logged = new StringBuilder();
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                synchronized (logged) {
                    logged.append(event.getRenderedMessage()).append('\n');
                }
            }

            public boolean requiresLayout() {
                return false;
            }

            public void close() {
            }
        };
        Logger[] loggers = { Logger.getLogger(PayloadLoggingEndpointInterceptor.class),
                Logger.getLogger(HeaderLoggingEndpointInterceptor.class) };
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class);
        try {
            McfWebServiceTemplate template = context.getBean(McfWebServiceTemplate.class);
            for (Logger logger : loggers) {
                logger.addAppender(appender);
                // Turning additivity off keeps these events away from parent appenders, and DEBUG
                // lets the interceptors' debug output reach the capturing appender.
                logger.setAdditivity(false);
                logger.setLevel(Level.DEBUG);
            }
            call(template, "logged-text");
            // Empty text is what produces the "nothing to echo" fault entry asserted below.
            call(template, "");
            String text = logged.toString();
            // The (?s) flag lets "." match newlines, so each pattern can span several captured
            // lines, in the given order.
            assertTrue(text, text.matches("(?s).*Request:.*echoRequest.*logged-text.*"));
            assertTrue(text, text.matches("(?s).*Response:.*echoResponse.*echo: logged-text.*"));
            assertTrue(text, text.matches("(?s).*RequestHeader:.*AppMonDetails.*logged-app.*"));
            assertTrue(text, text.contains("ResponseHeader:"));
            assertTrue(text, text.matches("(?s).*Fault:.*nothing to echo.*"));

            // Clears the capture so the INFO phase starts from an empty buffer.
            logged.setLength(0);
            for (Logger logger : loggers) {
                logger.setLevel(Level.INFO);
            }
            call(template, "quiet");
            call(template, "");
            // Both calls, including the faulting one, must log nothing at INFO.
            assertEquals("", logged.toString());
        } finally {
            for (Logger logger : loggers) {
                logger.removeAppender(appender);
                logger.setAdditivity(true);
                // A null level makes each logger inherit its level from its parent again.
                logger.setLevel(null);
            }
            context.close();
        }
    }
}
