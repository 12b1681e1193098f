/* Stand-in for the Schema Registry client's ProtobufSchemaProvider: only members it calls. */
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.Map;

public class ProtobufSchemaProvider implements SchemaProvider {

    @Override
    public String schemaType() {
        return "PROTOBUF";
    }

    @Override
    public ParsedSchema parseSchema(
            String schemaString,
            List<SchemaReference> references,
            Map<String, String> resolvedReferences) {
        // Invalid proto text passes here, since this stub's ProtobufSchema parses lazily.
        return new ProtobufSchema(
                schemaString, references, resolvedReferences, null, null, null, null);
    }
}
