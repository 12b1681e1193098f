/* Stand-in for the Schema Registry client's SchemaMetadata: only members this project calls. */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.List;

/**
 * A version of a subject. A null schema type means "AVRO", null references mean none, and it
 * has no metadata or rules.
 */
public class SchemaMetadata {

    private final int id;
    private final Integer version;
    private final String schemaType;
    private final String schema;
    private final List<SchemaReference> references;

    public SchemaMetadata(
            int id,
            Integer version,
            String schemaType,
            String schema,
            List<SchemaReference> references) {
        this.id = id;
        this.version = version;
        this.schemaType = schemaType == null ? "AVRO" : schemaType;
        this.schema = schema;
        this.references = references == null ? List.of() : references;
    }

    public int getId() {
        return id;
    }

    public Integer getVersion() {
        return version;
    }

    public String getSchemaType() {
        return schemaType;
    }

    public String getSchema() {
        return schema;
    }

    public List<SchemaReference> getReferences() {
        return references;
    }

    public Metadata getMetadata() {
        return null;
    }

    public RuleSet getRuleSet() {
        return null;
    }
}
