package net.elrelia.mcf2.listener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.Notification;

import net.elrelia.mcf2.model.internal.EndpointInfo;
import net.elrelia.mcf2.monitoring.ConnectionMonitor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedResource;
import org.springframework.jmx.export.notification.NotificationPublisher;
import org.springframework.jmx.export.notification.NotificationPublisherAware;

/**
 * Spring <code>DefaultMessageListenerContainer</code> extended by MCF2 specific
 * functionality.
 * <p>
 * Functionality:
 * <ul>
 * <li>establishes a connection to any modules implementing
 * <code>ConnectionMonitor</code> to get informed about failed or recovered
 * connections</li>
 * </ul>
 * </p>
 * 
 */
@ManagedResource
public class MCFMessageListenerContainer extends DefaultMessageListenerContainer implements ConnectionMonitor,
		NotificationPublisherAware {
	
	private static final Log log = LogFactory.getLog(MCFMessageListenerContainer.class);
	
	private NotificationPublisher publisher;
	
	private List<ConnectionMonitor> connectionMonitors = new ArrayList<ConnectionMonitor>();
	
	/**
	 * Starts as true and is only changed by this container's own callbacks: false on a failure,
	 * true on recovery. It is exposed as the JMX attribute "connected".
	 */
	private boolean isConnected = true;
	
	private EndpointInfo endpointInfo;
	
	public MCFMessageListenerContainer() {
		super();
		log.debug("Registering ConnectionMonitor: me");
		// Registers the container in its own list so that it also gets failure and recovery
		// callbacks, which send its JMX notifications and keep isConnected current. Because this
		// runs in the constructor, the container is always notified before any injected monitor.
		this.addConnectionMonitor(this);
	}
	
	/**
	 * (JMX) will be called by JMX to inject the <code>publisher</code>.
	 */
	@Override
	public void setNotificationPublisher(NotificationPublisher notificationPublisher) {
		this.publisher = notificationPublisher;
	}
	
	/**
	 * registers all <code>ConnectionMonitors</code>. Additional
	 * <code>ConnectionMonitors</code> can be registered manually by calling
	 * <code>addConnectionMonitor()</code>
	 * 
	 * @see #addConnectionMonitor(ConnectionMonitor)
	 * @param connectionMonitors
	 *            <code>Spring injected Map of ConnectionMonitors.</code>
	 */
	@Autowired(required = false)
	public void setConnectionMonitors(Map<String, ConnectionMonitor> connectionMonitors) {
		// Spring calls this only if at least one ConnectionMonitor bean exists. Each entry is
		// appended after the container, in map iteration order.
		for (Map.Entry<String, ConnectionMonitor> entry : connectionMonitors.entrySet()) {
			log.debug("Registering ConnectionMonitor: " + entry.getKey());
			this.addConnectionMonitor(entry.getValue());
		}
	}
	
	/**
	 * registers an additional <code>ConnectionMonitor</code>.
	 * 
	 * @param connectionMonitor
	 *            <code>a ConnectionMonitor</code>
	 */
	public void addConnectionMonitor(ConnectionMonitor connectionMonitor) {
		// Nothing checks for duplicates, so a monitor added twice is notified twice. A null entry
		// would throw a NullPointerException in the notification loops.
		connectionMonitors.add(connectionMonitor);
	}
	
	/**
	 * Overrides the
	 * <code>AbstractMessageListenerContainer.refreshConnectionUntilSuccessful</code>
	 * to notify the registered <code>ConnectionMonitors</code> about failed and
	 * recovered connections.
	 */
	@Override
	protected void refreshConnectionUntilSuccessful() {
		// The failure callbacks run before the superclass blocks in its retry loop. The recovery
		// callbacks run only after a connection has been re-established.
		log.warn("connectionFailed");
		synchronized (this) {
			for (ConnectionMonitor connectionMonitor : this.connectionMonitors) {
				connectionMonitor.connectionFailed();
			}
		}
		super.refreshConnectionUntilSuccessful();
		// Read after recovery because the container may have been stopped while retrying. Monitors
		// therefore learn whether listening actually resumes.
		final boolean isRunning = isRunning();
		log.info("connectionRecovered: container isRunning=" + isRunning);
		synchronized (this) {
			for (ConnectionMonitor connectionMonitor : this.connectionMonitors) {
				connectionMonitor.connectionRecovered(isRunning);
			}
		}
	}
	
	/**
	 * Callback
	 * <p>
	 * generates a JMX-notification about a failed connection.
	 * </p>
	 */
	@Override
	public void connectionFailed() {
		// The publisher stays null until a JMX exporter injects it. Without JMX export, only the
		// flag changes.
		if (publisher != null) {
			// Every notification from this class uses sequence number 0.
			this.publisher.sendNotification(new Notification("connectionFailed", this, 0));
		}
		this.isConnected = false;
	}
	
	/**
	 * Callback
	 * <p>
	 * generates a JMX-notification about a recovered connection.
	 * </p>
	 */
	@Override
	public void connectionRecovered(boolean isListenerRunning) {
		if (publisher != null) {
			this.publisher.sendNotification(new Notification("connectionRecovered", this, 0));
		}
		this.isConnected = true;
	}
	
	@ManagedAttribute
	public boolean isConnected() {
		return this.isConnected;
	}
	
	/**
	 * Overridden only to publish the inherited value as a JMX attribute.
	 */
	@Override
	@ManagedAttribute
	public String getDestinationName() {
		return super.getDestinationName();
	}
	
	@Override
	@ManagedAttribute
	public String getMessageSelector() {
		return super.getMessageSelector();
	}
	
	@Override
	@ManagedOperation
	public void start() {
		if (publisher != null) {
			// The notification is sent before super.start(), so it goes out even if starting
			// fails.
			publisher.sendNotification(new Notification("start", this, 0));
		}
		super.start();
	}
	
	@Override
	@ManagedOperation
	public void stop() {
		if (publisher != null) {
			publisher.sendNotification(new Notification("stop", this, 0));
		}
		super.stop();
	}
	
	/**
	 * Delegates to the superclass under a separate name so that the value is published as a JMX
	 * attribute.
	 */
	@ManagedAttribute
	public int getMaxConcurrentConsumersMCF() {
		return super.getMaxConcurrentConsumers();
	}
	
	@ManagedAttribute
	public int getScheduledConsumerCountMCF() {
		return super.getScheduledConsumerCount();
	}
	
	@ManagedAttribute
	public int getActiveConsumerCountMCF() {
		return super.getActiveConsumerCount();
	}
	
	@ManagedAttribute
	public boolean isRunningMCF() {
		return super.isRunning();
	}
	
	/**
	 * Overrides the
	 * <code>AbstractMessageListenerContainer.createDefaultTaskExecutor</code>
	 * to prefix the threads for the <code>TaskExecutor</code> with the endpoint
	 * name.
	 */
	@Override
	protected TaskExecutor createDefaultTaskExecutor() {
		TaskExecutor taskExecutor = super.createDefaultTaskExecutor();
		// The prefix is applied only to the default SimpleAsyncTaskExecutor, and only if an
		// endpoint name is known when the container initializes. For example, endpoint "orders"
		// with prefix "myContainer-" gives "orders-myContainer-".
		if (this.endpointInfo != null && this.endpointInfo.getEndpointName() != null &&
				taskExecutor instanceof SimpleAsyncTaskExecutor) {
			SimpleAsyncTaskExecutor simpleAsyncTaskExecutor = (SimpleAsyncTaskExecutor) taskExecutor;
			simpleAsyncTaskExecutor.setThreadNamePrefix(this.endpointInfo.getEndpointName() + "-" +
					simpleAsyncTaskExecutor.getThreadNamePrefix());
		}
		return taskExecutor;
	}
	
	/**
	 * Injects the <code>EndpointInfo</code>.
	 * 
	 * @param endpointInfo
	 *            <code>EndpointInfo</code>
	 */
	@Autowired(required = false)
	public void setEndpointInfo(EndpointInfo endpointInfo) {
		this.endpointInfo = endpointInfo;
	}
	
	/**
	 * Workaround: runtime exceptions thrown by the superclass while handling a
	 * setup failure are logged and not propagated.
	 * 
	 * @param ex
	 *            Throwable
	 * @param alreadyRecovered
	 *            boolean
	 */
	@Override
	protected void handleListenerSetupFailure(Throwable ex, boolean alreadyRecovered) {
		// Only RuntimeExceptions are caught and logged here; Errors still propagate.
		try {
			super.handleListenerSetupFailure(ex, alreadyRecovered);
		} catch (RuntimeException rtEx) {
			// The full stack trace is logged only at debug level; otherwise just the exception's
			// string form is logged.
			if (log.isDebugEnabled()) {
				log.warn("Unexpected exception in handleListenerSetupFailure catched by MCF2 workaround: ", rtEx);
			} else {
				log.warn("Unexpected exception in handleListenerSetupFailure catched by MCF2 workaround: " + rtEx);
			}
		}
	}
}
