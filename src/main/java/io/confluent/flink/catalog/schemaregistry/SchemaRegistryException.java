package io.confluent.flink.catalog.schemaregistry;

/** A Schema Registry call failed or its answer could not be used. */
public class SchemaRegistryException extends Exception {

    public SchemaRegistryException(String message) {
        super(message);
    }

    public SchemaRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
