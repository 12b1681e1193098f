/* Stand-in for the Schema Registry client's ParsedSchema: only members this project calls. */
package io.confluent.kafka.schemaregistry;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;

public interface ParsedSchema {

    /** "AVRO", "JSON" or "PROTOBUF". */
    String schemaType();

    String name();

    /** The schema text as given. */
    String canonicalString();

    List<SchemaReference> references();
}
