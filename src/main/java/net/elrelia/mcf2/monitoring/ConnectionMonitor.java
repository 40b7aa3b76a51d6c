package net.elrelia.mcf2.monitoring;

/**
 * Gets informed about failed and recovered JMS connections of a listener.
 */
public interface ConnectionMonitor {
	
	public void connectionFailed();
	
	/**
	 * @param isListenerRunning
	 *            whether the listener resumes listening
	 */
	public void connectionRecovered(boolean isListenerRunning);
}
