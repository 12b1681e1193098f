/* Stand-in for the Schema Registry client's SchemaProvider: only members this project calls. */
package io.confluent.kafka.schemaregistry;

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.Map;

public interface SchemaProvider {

    String schemaType();

    /** resolvedReferences maps reference names to schema texts, dependencies first. */
    ParsedSchema parseSchema(
            String schemaString,
            List<SchemaReference> references,
            Map<String, String> resolvedReferences);
}
