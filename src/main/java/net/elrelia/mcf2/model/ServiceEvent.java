package net.elrelia.mcf2.model;

/**
 * An event sent on behalf of a received service object; it carries that object's correlation ID.
 * 
 * @param <T>
 *            the payload type
 */
public interface ServiceEvent<T> extends ServiceResponse<T> {
}
