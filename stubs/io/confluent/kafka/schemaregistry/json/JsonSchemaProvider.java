/* Stand-in for the Schema Registry client's JsonSchemaProvider: only members this project calls. */
package io.confluent.kafka.schemaregistry.json;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.Map;

public class JsonSchemaProvider implements SchemaProvider {

    @Override
    public String schemaType() {
        return "JSON";
    }

    @Override
    public ParsedSchema parseSchema(
            String schemaString,
            List<SchemaReference> references,
            Map<String, String> resolvedReferences) {
        // Bad JSON is not caught here, since this stub's JsonSchema parses lazily.
        return new JsonSchema(schemaString, references, resolvedReferences, null, null, null);
    }
}
