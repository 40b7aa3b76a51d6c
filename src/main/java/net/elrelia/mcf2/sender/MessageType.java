package net.elrelia.mcf2.sender;

/**
 * Values of the JMSType header of MCF messages.
 */
public enum MessageType {
	Request, Response
}
