/* Stand-in for the Schema Registry client's AvroSchema: only members this project calls. */
package io.confluent.kafka.schemaregistry.avro;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;

public class AvroSchema implements ParsedSchema {

    private final String schemaString;
    private final List<SchemaReference> references;
    private final Map<String, String> resolvedReferences;

    /** metadata, ruleSet, version and isNew are ignored. */
    public AvroSchema(
            String schemaString,
            List<SchemaReference> references,
            Map<String, String> resolvedReferences,
            Metadata metadata,
            RuleSet ruleSet,
            Integer version,
            boolean isNew) {
        // Only stores the text; the library's AvroSchema parses it in its constructor, so bad text
        // fails there and not in rawSchema.
        this.schemaString = schemaString;
        this.references = references;
        this.resolvedReferences = resolvedReferences;
    }

    /** Parses the resolved references first with the same parser, so their types resolve. */
    public Schema rawSchema() {
        try {
            Schema.Parser parser = new Schema.Parser();
            for (String reference : resolvedReferences.values()) {
                parser.parse(reference);
            }
            return parser.parse(schemaString);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String schemaType() {
        return "AVRO";
    }

    @Override
    public String name() {
        return rawSchema().getFullName();
    }

    @Override
    public String canonicalString() {
        // The library returns the parsed schema's string form instead.
        return schemaString;
    }

    @Override
    public List<SchemaReference> references() {
        return references;
    }
}
