/*
 * Builds Kafka clients for one cluster from a single property map that is copied once at
 * construction. The producer for catalog persistence records is made lazily on first request, then
 * shared. Each consumer request builds a new consumer from the same properties, adjusted so it has
 * no group and commits nothing. Topic creation opens an admin client per call and closes it when
 * the call ends. All three clients use the catalog persistence key and value serializers or
 * deserializers.
 */
package io.confluent.flink.catalog.kafka;

import io.confluent.flink.catalog.cache.persistence.CatalogPersistenceKey;
import io.confluent.flink.catalog.cache.persistence.CatalogPersistenceSerializer;
import io.confluent.flink.catalog.cache.persistence.CatalogPersistenceValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.config.TopicConfig;

/** Kafka clients for one cluster, made from the same client properties. */
public class KafkaClusterManager {

    /**
     * Copied in the constructor, so later changes to the caller's map do not reach the clients
     * built here.
     */
    private final Map<String, Object> properties;

    /**
     * Null until the first getPersistenceProducer call; guarded by that method's lock.
     */
    private Producer<CatalogPersistenceKey, CatalogPersistenceValue> persistenceProducer;

    public KafkaClusterManager(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    /** One producer, made on first use and kept. */
    public synchronized Producer<CatalogPersistenceKey, CatalogPersistenceValue> getPersistenceProducer() {
        // The check and assignment run under the instance lock, so concurrent first calls still
        // build only one producer.
        if (persistenceProducer == null) {
            persistenceProducer =
                    new KafkaProducer<>(
                            properties,
                            new CatalogPersistenceSerializer.KeySerializer(),
                            new CatalogPersistenceSerializer.ValueSerializer());
        }
        return persistenceProducer;
    }

    /**
     * A new consumer on each call, which the caller closes. It has no group, commits nothing and
     * never creates a topic by asking for it.
     */
    public Consumer<CatalogPersistenceKey, CatalogPersistenceValue> getPersistenceConsumer() {
        final Map<String, Object> consumerProperties = new HashMap<>(properties);
        // The group is removed so the consumer reads without joining a consumer group. Offsets are
        // then taken from its own position, not from committed ones.
        consumerProperties.remove(ConsumerConfig.GROUP_ID_CONFIG);
        // Committing needs a group, so auto commit is switched off along with the group id.
        consumerProperties.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        consumerProperties.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, false);
        return new KafkaConsumer<>(
                consumerProperties,
                new CatalogPersistenceSerializer.KeyDeserializer(),
                new CatalogPersistenceSerializer.ValueDeserializer());
    }

    /** Creates a topic with the broker's default partitions and replication. */
    public void createSystemTopic(String topicName, boolean compacted) throws CatalogException {
        // Empty partition count and replication factor leave both to the broker's defaults.
        final NewTopic topic = new NewTopic(topicName, Optional.empty(), Optional.empty());
        if (compacted) {
            // Compaction keeps at least the latest record per key, so a compacted topic works as a
            // key-value store.
            topic.configs(Map.of(TopicConfig.CLEANUP_POLICY_CONFIG, TopicConfig.CLEANUP_POLICY_COMPACT));
        }
        try (Admin admin = Admin.create(properties)) {
            // Blocks until the broker answers. A failure, such as a topic that already exists,
            // arrives as an ExecutionException and is rethrown below as a CatalogException.
            admin.createTopics(List.of(topic)).all().get();
        } catch (InterruptedException | ExecutionException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see the interruption.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new CatalogException(String.format("Failed to create topic '%s'", topicName), e);
        }
    }
}
