/*
 * Holds the property names used as keys for additional properties on MCF requests. The class is
 * abstract and has only static constants, so code reads the names straight from the class. Most
 * values carry an SBUS_ or MCF_ prefix; the JMSX and SOAPJMS names follow the prefixes of their
 * standards.
 */
package net.elrelia.mcf2.model;

/**
 * Names for AdditionalProperties to MCF requests
 */
public abstract class MessagePropertyConstants {
	
	public static final String SERVICE_NAME = "SBUS_Servicename";
	
	public static final String SERVICE_NAME_ORIG = "SBUS_Orig_Servicename";
	
	public static final String SERVICE_VERSION_ORIG = "SBUS_Orig_Serviceversion";
	
	public static final String SERVICE_VERSION = "SBUS_Serviceversion";
	
	public static final String SERVICE_ORIGINATOR = "SBUS_Serviceoriginator";
	
	public static final String SERVICE_JAVA_PACKAGE = "SBUS_JaxbJavaPackage";
	
	public static final String MCF_VERSION = "MCF_Version";
	
	public static final String SBUS_EVENT_TO = "SBUS_EventTo";
	
	public static final String SBUS_RESPONSE = "SBUS_Response";
	
	/**
	 * The _TRUE constants are the literal value "true", to be stored under or compared with the
	 * flag property named just above each of them.
	 */
	public static final String SBUS_RESPONSE_TRUE = "true";
	
	public static final String SBUS_ENDPOINT = "SBUS_Endpunkt";
	
	public static final String SBUS_ASYNC_REQUEST = "SBUS_AsyncRequest";
	
	public static final String SBUS_ASYNC_REQUEST_TRUE = "true";
	
	public static final String SBUS_JMS_REPLY_TO = "SBUS_JMSReplyTo";
	
	public static final String SBUS_DIRECT_REPLIED = "SBUS_DirectReplied";
	
	public static final String SBUS_FATAL_ERROR_CODE = "SBUS_FatalErrorCode";
	
	public static final String SBUS_ADDITIONAL_INFO = "SBUS_Additional_Info";
	
	/**
	 * The JMSX prefix marks a JMS-defined property, which the provider sets on delivery, so this
	 * key is read rather than set by MCF code.
	 */
	public static final String JMSX_DELIVERY_COUNT = "JMSXDeliveryCount";
	
	/**
	 * The key string starts with SBUS_ even though the constant name starts with MCF_, so any
	 * lookup must use the string value.
	 */
	public static final String MCF_JMS_DELIVERY_MODE = "SBUS_JMSDeliveryMode";
	
	public static final String SBUS_TIMETOLIVE = "SBUS_TIMETOLIVE";
	
	public static final String SBUS_REQUEUE_INFO = "SBUS_RequeueInfo";
	
	public static final String SBUS_REQUEUE_COUNT = "SBUS_RequeueCount";
	
	/**
	 * This name comes from the SOAP over JMS binding convention, not from the SBUS_ naming used
	 * elsewhere.
	 */
	public static final String SOAPJMS_TARGET_SERVICE = "SOAPJMS_targetService";
	
	public static final String SBUS_SOAP = "SBUS_SOAP";
	
	public static final String SBUS_SOAP_TRUE = "true";
	
	public static final String SBUS_CORRELATION_ID = "SBUS_CorrelationID";
	
	public static final String SBUS_TSTAMP_1 = "SBUS_TSTAMP_1";
	
	public static final String SBUS_TSTAMP_2 = "SBUS_TSTAMP_2";
	
	public static final String SBUS_AUTH_USER = "SBUS_AUTH_USER";
	
	public static final String SBUS_AUTH_NONCE = "SBUS_AUTH_NONCE";
	
	public static final String SBUS_AUTH_TIMESTAMP = "SBUS_AUTH_TIMESTAMP";
	
	public static final String SBUS_AUTH_DIGEST = "SBUS_AUTH_DIGEST";
	
	public static final String SBUS_ONEWAY_REQUEST = "SBUS_OneWayRequest";
	
	public static final String SBUS_ONEWAY_REQUEST_TRUE = "true";
}
