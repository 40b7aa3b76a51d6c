package com.ixvoza.mcf2.ws.model;

/**
 * Implemented by an operation that names the schema to validate its messages against.
 */
public interface SchemaConfig {

    String getSchema();

}
