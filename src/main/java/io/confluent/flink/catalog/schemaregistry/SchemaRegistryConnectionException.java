package io.confluent.flink.catalog.schemaregistry;

/** Thrown when the Schema Registry cannot be reached. */
public class SchemaRegistryConnectionException extends SchemaRegistryException {

    /**
     * Keeps the underlying network failure as its cause.
     */
    public SchemaRegistryConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
