/* Stand-in for the Schema Registry client: only members this project calls. */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface SchemaRegistryClient extends Closeable {

    SchemaMetadata getLatestSchemaMetadata(String subject) throws IOException, RestClientException;

    /** The schema with its references resolved. */
    ParsedSchema getSchemaBySubjectAndId(String subject, int id)
            throws IOException, RestClientException;

    /** Returns the schema id. */
    int register(String subject, ParsedSchema schema) throws IOException, RestClientException;

    /** Returns the deleted versions. */
    List<Integer> deleteSubject(String subject) throws IOException, RestClientException;
}
