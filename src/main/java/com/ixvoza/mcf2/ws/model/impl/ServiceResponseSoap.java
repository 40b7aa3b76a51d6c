/*
 * Response model for SOAP endpoints that holds a payload, which is rejected with
 * IllegalArgumentException when null. The inherited event-target getter and setter throw
 * UnsupportedOperationException, so callers must not use events with this type.
 */
package com.ixvoza.mcf2.ws.model.impl;

import net.elrelia.mcf2.model.internal.ServiceResponseBase;

public class ServiceResponseSoap<T> extends ServiceResponseBase<T> {

    private T payload;

    /**
     * @throws IllegalArgumentException if payload is null.
     */
    public ServiceResponseSoap(T payload) {
        if (payload == null) {
            throw new IllegalArgumentException("payload is null.");
        }
        this.payload = payload;
    }

    @Override
    public T getPayload() {
        return payload;
    }

    @Override
    @Deprecated
    public String getEventTo() {
        throw new UnsupportedOperationException("Events not supported.");
    }

    @Override
    @Deprecated
    public void setEventTo(String eventTo) {
        throw new UnsupportedOperationException("Events not supported.");
    }

}
