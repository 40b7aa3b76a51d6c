package net.elrelia.mcf2.model;

import net.elrelia.mcf2.service.Service;

/**
 * Configuration of a JMS service.
 */
public interface ServiceConfig {
	
	public String getServiceName();
	
	public Service getServiceImpl();
	
	/**
	 * @return true if both configurations describe the same service
	 */
	public boolean isIdentical(ServiceConfig other);
}
