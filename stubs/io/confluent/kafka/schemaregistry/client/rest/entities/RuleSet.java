/* Stand-in for the Schema Registry client's RuleSet: nothing reads it. */
package io.confluent.kafka.schemaregistry.client.rest.entities;

public class RuleSet {
}
