/*
 * Outgoing SOAP request model that wraps a required payload with its schema name and Java package,
 * plus optional AppMon details. It keeps the operation name in the base class's service-name slot,
 * which can be reached only through setOperationName and getOperationName. The inherited
 * service-name accessors, the correlation ID setter and the originator setter throw
 * UnsupportedOperationException.
 */
package com.ixvoza.mcf2.ws.model.impl;

import de.vodafone.esb.schema.common.basetypes_esb_001.AppMonDetailsType;

import net.elrelia.mcf2.model.internal.ServiceObjectBase;

public class ServiceRequestSoap<T> extends ServiceObjectBase<T> {

    private static final long serialVersionUID = -1489535519635638988L;

    private T payload;
    private String schema;
    private AppMonDetailsType appMonDetails;

    /**
     * @throws IllegalArgumentException if payload is null or schema is
     *             null or javaPackage is null
     */
    public ServiceRequestSoap(T payload, String schema, String javaPackage) throws IllegalArgumentException {
        // All arguments are checked before anything is stored; javaPackage goes to the base class
        // through setJavaPackage rather than to a field here.
        if (payload == null) {
            throw new IllegalArgumentException("payload is null.");
        }
        if (schema == null) {
            throw new IllegalArgumentException("schema is null.");
        }
        if (javaPackage == null) {
            throw new IllegalArgumentException("javaPackage is null.");
        }
        this.payload = payload;
        this.schema = schema;
        setJavaPackage(javaPackage);
    }

    @Override
    public T getPayload() {
        return payload;
    }

    public String getSchema() {
        return schema;
    }

    @Override
    @Deprecated
    public void setCorrelationID(String correlationID) {
        throw new UnsupportedOperationException("CorrelationID forbidden with SOAP over JMS");
    }

    @Override
    @Deprecated
    public void setServiceName(String serviceName) {
        throw new UnsupportedOperationException("Use setOperationName() with SOAP over JMS");
    }

    @Override
    @Deprecated
    public String getServiceName() {
        throw new UnsupportedOperationException("Use getOperationName() with SOAP over JMS");
    }

    @Override
    public void setServiceOriginator(String serviceOriginator) {
        throw new UnsupportedOperationException("Use AppMon calling app instead");
    }

    public void setOperationName(String operationName) {
        // Calls super directly to get past this class's own setServiceName, which throws.
        super.setServiceName(operationName);
    }

    public String getOperationName() {
        // Calls super for the same reason, because this class's getServiceName throws.
        return super.getServiceName();
    }

    /**
     * Optional; when set, SoapRequestMessagePostProcessor copies its five fields into the EAI_ JMS
     * properties of the outgoing message.
     */
    public void setAppMonDetails(AppMonDetailsType appMonDetails) {
        this.appMonDetails = appMonDetails;
    }

    public AppMonDetailsType getAppMonDetails() {
        return appMonDetails;
    }

}
