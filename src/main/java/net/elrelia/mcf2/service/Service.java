package net.elrelia.mcf2.service;

/**
 * Marker interface of a JMS service implementation.
 */
public interface Service {
}
