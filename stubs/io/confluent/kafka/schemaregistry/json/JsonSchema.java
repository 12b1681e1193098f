/* Stand-in for the Schema Registry client's JsonSchema: only members this project calls. */
package io.confluent.kafka.schemaregistry.json;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.everit.json.schema.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONTokener;

public class JsonSchema implements ParsedSchema {

    private final String schemaString;
    private final List<SchemaReference> references;
    private final Map<String, String> resolvedReferences;

    /** metadata, ruleSet and version are ignored. */
    public JsonSchema(
            String schemaString,
            List<SchemaReference> references,
            Map<String, String> resolvedReferences,
            Metadata metadata,
            RuleSet ruleSet,
            Integer version) {
        // The text is only stored here and parsed each time rawSchema or name runs, so bad JSON
        // fails there; the library's JsonSchema parses it in the constructor and throws at once.
        this.schemaString = schemaString;
        this.references = references;
        this.resolvedReferences = resolvedReferences;
    }

    /** A "$ref" to a reference name loads that reference's resolved text. */
    public Schema rawSchema() {
        try {
            SchemaLoader.SchemaLoaderBuilder builder =
                    SchemaLoader.builder().useDefaults(true).schemaJson(new JSONTokener(schemaString).nextValue());
            resolvedReferences.forEach(
                    (name, text) ->
                            builder.registerSchemaByURI(
                                    URI.create(name), new JSONTokener(text).nextValue()));
            return builder.build().load().build();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public String schemaType() {
        return "JSON";
    }

    /** The title, or "" without one. */
    @Override
    public String name() {
        String title = rawSchema().getTitle();
        return title == null ? "" : title;
    }

    @Override
    public String canonicalString() {
        return schemaString;
    }

    @Override
    public List<SchemaReference> references() {
        return references;
    }
}
