/* Stand-in for the Schema Registry client's AvroSchemaProvider: only members this project calls. */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.Map;

public class AvroSchemaProvider implements SchemaProvider {

    @Override
    public String schemaType() {
        return "AVRO";
    }

    @Override
    public ParsedSchema parseSchema(
            String schemaString,
            List<SchemaReference> references,
            Map<String, String> resolvedReferences) {
        return new AvroSchema(
                schemaString, references, resolvedReferences, null, null, null, false);
    }
}
