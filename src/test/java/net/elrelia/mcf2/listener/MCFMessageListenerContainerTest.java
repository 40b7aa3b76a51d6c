/*
 * Runs the example wiring against an ActiveMQ broker on a tcp port, stops that broker and starts a
 * new one on the same port. It checks that the listener container reports the failure and the
 * recovery to the ConnectionMonitor bean and as JMX notifications, with matching Connected values.
 * It also reads container attributes through the platform MBean server and checks that a thread is
 * named after EndpointInfo's endpoint name. It then stops and starts the container through JMX
 * operations. The port is static because MonitoringConfig reads it while the context is built, so
 * it must be set before that.
 */
package net.elrelia.mcf2.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoza.mcf2.example.ExampleConfig;

import java.lang.management.ManagementFactory;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ConnectionFactory;
import javax.management.MBeanServer;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import net.elrelia.mcf2.model.internal.EndpointInfo;
import net.elrelia.mcf2.monitoring.ConnectionMonitor;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;

/**
 * Connection monitoring, JMX and thread names of the listener container, over a broker on tcp
 * that is stopped and started again.
 */
public class MCFMessageListenerContainerTest {

	/**
	 * Filled by the monitor from container threads and polled by the test.
	 */
	static final BlockingQueue<String> monitored = new LinkedBlockingQueue<String>();

	static int port;

	/** The example's wiring, with a broker on tcp, JMX export, a monitor and an endpoint name. */
	static class MonitoringConfig {
		@Bean
		ConnectionFactory connectionFactory() {
			// Points at the port recorded after the first broker start.
			return new ActiveMQConnectionFactory("tcp://localhost:" + port);
		}

		@Bean
		AnnotationMBeanExporter mbeanExporter() {
			return new AnnotationMBeanExporter();
		}

		@Bean
		EndpointInfo endpointInfo() {
			EndpointInfo endpointInfo = new EndpointInfo();
			endpointInfo.setEndpointName("orders");
			return endpointInfo;
		}

		@Bean
		ConnectionMonitor connectionMonitor() {
			return new ConnectionMonitor() {
				public void connectionFailed() {
					monitored.add("failed");
				}

				public void connectionRecovered(boolean isListenerRunning) {
					monitored.add("recovered " + isListenerRunning);
				}
			};
		}
	}

	/**
	 * Non-persistent, with no JMX and no shutdown hook of its own. Port 0 lets the OS pick a free
	 * port; the restart passes the recorded port so the client URL still fits.
	 */
	static BrokerService startBroker(int port) throws Exception {
		BrokerService broker = new BrokerService();
		broker.setBrokerName("tcp-broker");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setUseShutdownHook(false);
		broker.addConnector("tcp://localhost:" + port);
		broker.start();
		return broker;
	}

	@Test
	public void connectionFailureAndRecoveryReachMonitorsAndJmx() throws Exception {
		BrokerService broker = startBroker(0);
		port = broker.getTransportConnectors().get(0).getConnectUri().getPort();
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ExampleConfig.class,
				MonitoringConfig.class);
		try {
			MCFMessageListenerContainer container = context.getBean(MCFMessageListenerContainer.class);
			// Reconnect attempts every 200 ms let recovery show up well within the 20 s poll.
			container.setRecoveryInterval(200);
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			// Takes the first MBean name in the container's domain.
			ObjectName name = server.queryNames(new ObjectName("net.elrelia.mcf2.listener:*"), null).iterator().next();
			final BlockingQueue<String> notified = new LinkedBlockingQueue<String>();
			NotificationListener listener = (notification, handback) -> notified.add(notification.getType());
			server.addNotificationListener(name, listener, null, null);

			assertEquals(ExampleConfig.REQUEST_QUEUE, server.getAttribute(name, "DestinationName"));
			assertEquals(null, server.getAttribute(name, "MessageSelector"));
			assertEquals(1, server.getAttribute(name, "MaxConcurrentConsumersMCF"));
			assertEquals(1, server.getAttribute(name, "ScheduledConsumerCountMCF"));
			assertEquals(true, server.getAttribute(name, "RunningMCF"));
			assertEquals(true, server.getAttribute(name, "Connected"));
			// Waits at most 50 × 100 ms = 5 s for a consumer to become active.
			for (int wait = 0; wait < 50 && container.getActiveConsumerCount() == 0; wait++) {
				Thread.sleep(100);
			}
			assertEquals(1, server.getAttribute(name, "ActiveConsumerCountMCF"));
			boolean prefixed = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// With |=, one matching thread anywhere in the JVM is enough.
				prefixed |= thread.getName().startsWith("orders-listenerContainer-");
			}
			assertTrue("no thread named orders-listenerContainer-*", prefixed);

			broker.stop();
			// Waiting for a full stop means the failure is caused by the broker being gone, not by
			// a stop still in progress.
			broker.waitUntilStopped();
			assertEquals("failed", monitored.poll(20, TimeUnit.SECONDS));
			assertEquals("connectionFailed", notified.poll(5, TimeUnit.SECONDS));
			assertEquals(false, server.getAttribute(name, "Connected"));

			// A new broker on the same port; the container reconnects to it and reports that its
			// listener is running.
			broker = startBroker(port);
			assertEquals("recovered true", monitored.poll(20, TimeUnit.SECONDS));
			assertEquals("connectionRecovered", notified.poll(5, TimeUnit.SECONDS));
			assertEquals(true, server.getAttribute(name, "Connected"));

			// The JMX "stop" operation sends a "stop" notification and clears RunningMCF; "start"
			// sets it again.
			server.invoke(name, "stop", null, null);
			assertEquals("stop", notified.poll(5, TimeUnit.SECONDS));
			assertEquals(false, server.getAttribute(name, "RunningMCF"));
			server.invoke(name, "start", null, null);
			assertEquals(true, server.getAttribute(name, "RunningMCF"));
		} finally {
			context.close();
			// Stops the broker held at this point, the restarted one if the test got that far.
			broker.stop();
		}
	}
}
