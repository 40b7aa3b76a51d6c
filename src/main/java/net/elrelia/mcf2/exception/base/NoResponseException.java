package net.elrelia.mcf2.exception.base;

/**
 * Thrown by an operation that has no answer to give.
 */
public class NoResponseException extends RuntimeException {
	
	private static final long serialVersionUID = 4203546474911305733L;
	
	public NoResponseException(String message) {
		super(message);
	}
}
