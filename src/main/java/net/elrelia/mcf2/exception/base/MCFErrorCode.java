package net.elrelia.mcf2.exception.base;

/**
 * Error codes of faults raised by MCF itself.
 */
public enum MCFErrorCode {
	
	SOAP_XML_PROBLEM("MCF_SOAP_XML_PROBLEM"),
	
	AUTHENTICATION_FAILED("MCF_AUTHENTICATION_FAILED");
	
	private final String errorCode;
	
	private MCFErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	
	public String getErrorCode() {
		return errorCode;
	}
}
