package net.elrelia.mcf2.exception;

/**
 * The message could not be handled now and shall be delivered again.
 */
public class RetryException extends RuntimeException {
	
	private static final long serialVersionUID = -2745402410826146270L;
	
	public RetryException(String message) {
		super(message);
	}
}
