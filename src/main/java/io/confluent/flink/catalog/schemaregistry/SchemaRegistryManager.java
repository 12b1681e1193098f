/*
 * Schema Registry access: look up a subject's latest schema converted for Flink (empty if absent),
 * register a schema and get its id, and delete a subject; failures raise SchemaRegistryException.
 */
package io.confluent.flink.catalog.schemaregistry;

import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.kafka.schemaregistry.ParsedSchema;

import java.util.Optional;

public interface SchemaRegistryManager extends AutoCloseable {

    Optional<TableTransforms.SchemaRegistryEntry> getSchemaRegistryEntry(String subjectName)
            throws SchemaRegistryException;

    int registerSchema(String subject, ParsedSchema schema) throws SchemaRegistryException;

    void deleteSubject(String subject) throws SchemaRegistryException;

    @Override
    void close() throws Exception;
}
