package net.elrelia.mcf2.model.internal;

/**
 * Names the endpoint of this application, e.g. for the listener's thread names.
 */
public class EndpointInfo {
	
	private String endpointName;
	
	public String getEndpointName() {
		return endpointName;
	}
	
	public void setEndpointName(String endpointName) {
		this.endpointName = endpointName;
	}
}
