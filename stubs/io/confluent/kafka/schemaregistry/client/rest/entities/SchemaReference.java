/* Stand-in for the Schema Registry client's SchemaReference: only members this project calls. */
package io.confluent.kafka.schemaregistry.client.rest.entities;

public class SchemaReference {

    private final String name;
    private final String subject;
    private final Integer version;

    public SchemaReference(String name, String subject, Integer version) {
        this.name = name;
        this.subject = subject;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getSubject() {
        return subject;
    }

    public Integer getVersion() {
        return version;
    }
}
