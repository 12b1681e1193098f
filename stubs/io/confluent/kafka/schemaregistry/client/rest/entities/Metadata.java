/* Stand-in for the Schema Registry client's Metadata: nothing reads it. */
package io.confluent.kafka.schemaregistry.client.rest.entities;

public class Metadata {
}
