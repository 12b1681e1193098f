/*
 * Keeps an in-memory, per-database map from table name to InferredTableDiff, backed by a shared
 * Kafka topic that stores each table's latest diff. The first access to a database takes a
 * per-database lock, replays the whole topic from the beginning and caches only that database's
 * records. Writes go to Kafka first, waiting for the send to finish, and only then update the
 * in-memory map. An empty or null diff is written as a record with no metadata, and replay treats
 * such a record as a deletion. Only writes may create the topic when it is missing; reads never
 * do.
 */
package io.confluent.flink.catalog.cache;

import io.confluent.flink.catalog.cache.persistence.CatalogPersistenceKey;
import io.confluent.flink.catalog.cache.persistence.CatalogPersistenceValue;
import io.confluent.flink.catalog.kafka.KafkaClusterManager;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Cache for table metadata. */
public class TableCache {
    private static final Logger LOG = LoggerFactory.getLogger(TableCache.class);
    /**
     * One topic holds the records for every database, so loading filters on the database UUID in
     * each key.
     */
    private static final String METADATA_TOPIC = "_confluent_sr_catalog";

    /**
     * Process-wide singleton, so every caller shares the same maps and locks.
     */
    private static final TableCache INSTANCE = new TableCache();

    // Map of database cache: DATABASE -> TOPIC_NAME -> InferredTableDiff
    private final Map<String, Map<String, InferredTableDiff>> cache = new ConcurrentHashMap<>();

    // Lock objects for database initialization
    private final Map<String, Object> initializationLocks = new ConcurrentHashMap<>();

    private TableCache() {}

    public static TableCache getInstance() {
        return INSTANCE;
    }

    /**
     * Persists the diff for one table and mirrors it in memory; a null or empty diff deletes the
     * table's entry instead. A failed send throws CatalogException and leaves the in-memory map
     * unchanged.
     */
    public void put(
            KafkaClusterManager clusterManager,
            String databaseUuid,
            String tableName,
            InferredTableDiff tableDiff)
            throws CatalogException {
        // Initialize cache for the database if needed
        try {
            // Passing true lets initialization create the metadata topic when it is missing,
            // because a write needs the topic to exist.
            initializeCacheWithDBIfAbsent(clusterManager, databaseUuid, true);
        } catch (Exception e) {
            throw new CatalogException(
                    String.format("Failed to initialize cache for Database '%s'", databaseUuid), e);
        }

        // We have to go through the producer first and then update the in-memory cache.
        Producer<CatalogPersistenceKey, CatalogPersistenceValue> producer =
                clusterManager.getPersistenceProducer();

        if (tableDiff != null && !tableDiff.isEmpty()) {
            try {
                // Blocks for at most 5 seconds waiting for the broker acknowledgement, so the map
                // is updated only after the record is durable.
                producer.send(buildRecord(databaseUuid, tableName, tableDiff))
                        .get(5, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // Restores the interrupt flag that catching InterruptedException clears, so
                // callers higher up still see the interruption.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new CatalogException(
                        String.format(
                                "Failed to persist table metadata in Kafka topic '%s' of Database '%s' for Table '%s'",
                                METADATA_TOPIC, databaseUuid, tableName),
                        e);
            }
            // A clear() since initialization may have dropped the map; the record is persisted, so
            // the next load picks it up.
            Map<String, InferredTableDiff> cachedDb = cache.get(databaseUuid);
            if (cachedDb != null) {
                // Stores a new InferredTableDiff built from the argument, not the caller's own
                // object.
                cachedDb.put(tableName, new InferredTableDiff(tableDiff));
            }
        } else {
            // An empty diff removes the table's entry.
            try {
                removeEntry(producer, databaseUuid, tableName);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new CatalogException(
                        String.format(
                                "Failed to persist tombstone record for table metadata in Kafka topic '%s' of Database '%s' for Table '%s'",
                                METADATA_TOPIC, databaseUuid, tableName),
                        e);
            }
        }
    }

    /**
     * Returns the cached diff for a table, loading the database from Kafka on first use, or null
     * when the database or table has no entry. It passes no create permission, so with no topic
     * nothing is cached and every later call retries the load.
     */
    public InferredTableDiff get(
            KafkaClusterManager clusterManager, String databaseUuid, String tableName)
            throws CatalogException {
        // Initialize cache for the database if needed
        try {
            initializeCacheWithDBIfAbsent(clusterManager, databaseUuid);
        } catch (Exception e) {
            throw new CatalogException(
                    String.format("Failed to initialize cache for Database '%s'", databaseUuid), e);
        }

        Map<String, InferredTableDiff> tableDiffPerTopic = cache.get(databaseUuid);
        if (tableDiffPerTopic == null || tableDiffPerTopic.get(tableName) == null) {
            return null;
        }

        // Hands out a new instance built from the cached entry, so the caller never holds the
        // cached object itself.
        return new InferredTableDiff(tableDiffPerTopic.get(tableName));
    }

    /**
     * Writes a deletion record whose value carries null metadata rather than a null Kafka value;
     * processRecords drops the table when it replays such a record. Removal from memory happens
     * only after the send succeeds within 5 seconds.
     */
    private void removeEntry(
            Producer<CatalogPersistenceKey, CatalogPersistenceValue> producer,
            String databaseUuid,
            String tableName)
            throws ExecutionException, InterruptedException, TimeoutException {
        // send a null value to indicate the deletion of the metadata
        producer.send(buildRecord(databaseUuid, tableName, null)).get(5, TimeUnit.SECONDS);

        // Remove the entry for the topic from the database cache
        Map<String, InferredTableDiff> cachedDb = cache.get(databaseUuid);
        if (cachedDb != null) {
            cachedDb.remove(tableName);
        }
    }

    /**
     * Key and value both use version 1, which must stay in the serializer's supported set or
     * loading will reject the records. The timestamp is taken when the record is built.
     */
    private ProducerRecord<CatalogPersistenceKey, CatalogPersistenceValue> buildRecord(
            String databaseUuid, String tableName, InferredTableDiff tableDiff) {
        return new ProducerRecord<>(
                METADATA_TOPIC,
                new CatalogPersistenceKey(1, databaseUuid, tableName),
                new CatalogPersistenceValue(1, Instant.now(), tableDiff));
    }

    private void initializeCacheWithDBIfAbsent(
            KafkaClusterManager clusterManager, String databaseUuid) {
        initializeCacheWithDBIfAbsent(clusterManager, databaseUuid, false);
    }

    /**
     * Double-checked locking: the unlocked containsKey keeps the common path lock-free, and the
     * second check under the lock stops two threads from loading the same database twice. If the
     * load returns an empty Optional, the database stays uncached and the next call loads again.
     */
    private void initializeCacheWithDBIfAbsent(
            KafkaClusterManager clusterManager, String databaseUuid, boolean hasAlterTablePerms) {
        // Fast path - if already initialized, return immediately
        if (cache.containsKey(databaseUuid)) {
            return;
        }

        // Get or create a lock for this database
        Object lock = initializationLocks.computeIfAbsent(databaseUuid, k -> new Object());

        // Only synchronize on this specific database's lock
        synchronized (lock) {
            // Double-check after acquiring lock
            if (cache.containsKey(databaseUuid)) {
                return;
            }

            // Load from Kafka and populate cache
            loadTableMetadataFromKafka(clusterManager, databaseUuid, hasAlterTablePerms)
                    .ifPresent(tableDiffs -> cache.put(databaseUuid, tableDiffs));
        }
    }

    /**
     * Returns an empty Optional only when the topic is missing and cannot be created. A newly
     * created topic yields an empty map, which is cached because there is nothing to replay.
     */
    private Optional<ConcurrentHashMap<String, InferredTableDiff>> loadTableMetadataFromKafka(
            KafkaClusterManager clusterManager, String databaseUuid, boolean hasAlterTablePerms) {

        ConcurrentHashMap<String, InferredTableDiff> tableDiffs = new ConcurrentHashMap<>();

        // A new consumer is opened for each load and closed by try-with-resources when the load
        // finishes.
        try (Consumer<CatalogPersistenceKey, CatalogPersistenceValue> consumer =
                clusterManager.getPersistenceConsumer()) {

            List<TopicPartition> partitions = getMetadataTopicPartitions(consumer);

            // No partitions for the topic is taken to mean the topic does not exist yet.
            if (partitions.isEmpty()) {
                boolean metadataTopicCreated =
                        handleEmptyPartitions(clusterManager, databaseUuid, hasAlterTablePerms);

                if (metadataTopicCreated) {
                    return Optional.of(tableDiffs);
                } else return Optional.empty();
            }

            loadTableMetadataFromPartitions(consumer, partitions, databaseUuid, tableDiffs);
        }
        return Optional.of(tableDiffs);
    }

    private List<TopicPartition> getMetadataTopicPartitions(
            Consumer<CatalogPersistenceKey, CatalogPersistenceValue> consumer) {
        return consumer.partitionsFor(METADATA_TOPIC).stream()
                .map(p -> new TopicPartition(METADATA_TOPIC, p.partition()))
                .collect(Collectors.toList());
    }

    /**
     * Returns true only after the topic has been created. Without the permission it only logs and
     * returns false, which leaves the database uncached.
     */
    private boolean handleEmptyPartitions(
            KafkaClusterManager clusterManager, String databaseUuid, boolean hasAlterTablePerms) {
        if (!hasAlterTablePerms) {
            LOG.debug(
                    "Metadata topic {} doesn't exist, but this environment doesn't have alter table permissions, so we can't create the topic.",
                    METADATA_TOPIC);
            return false;
        }

        LOG.debug(
                "Metadata topic {} doesn't exist, but the environment has alter table permissions, hence creating the topic.",
                METADATA_TOPIC);

        createMetadataTopic(clusterManager, databaseUuid);
        return true;
    }

    private void createMetadataTopic(KafkaClusterManager clusterManager, String databaseUuid) {
        LOG.debug("Creating metadata topic {} for database {}", METADATA_TOPIC, databaseUuid);

        try {
            // A creation failure is wrapped again so the message names the topic and the database.
            clusterManager.createSystemTopic(METADATA_TOPIC, true);
        } catch (CatalogException e) {
            throw new CatalogException(
                    String.format(
                            "Failed to create metadata topic '%s' for Database '%s'",
                            METADATA_TOPIC, databaseUuid),
                    e);
        }
    }

    /**
     * Reads every partition from offset 0 up to the end offsets captured before seeking, so
     * records written after the load starts can stop the loop only through that earlier target.
     */
    private void loadTableMetadataFromPartitions(
            Consumer<CatalogPersistenceKey, CatalogPersistenceValue> consumer,
            List<TopicPartition> partitions,
            String databaseUuid,
            ConcurrentHashMap<String, InferredTableDiff> tableDiffs) {

        // assign takes the partitions directly without joining a consumer group, so no rebalance
        // or committed offset affects where reading starts.
        consumer.assign(partitions);
        Map<TopicPartition, Long> endOffsets = consumer.endOffsets(partitions);
        LOG.debug("Target end offsets for topic {}: {}", METADATA_TOPIC, endOffsets);
        consumer.seekToBeginning(partitions);

        boolean keepReading = true;
        while (keepReading) {
            ConsumerRecords<CatalogPersistenceKey, CatalogPersistenceValue> records =
                    consumer.poll(Duration.ofMillis(100));

            // Records are applied even when the poll is not empty; a poll may also return records
            // past the captured end offsets, and those are applied too.
            processRecords(records, databaseUuid, tableDiffs);

            // Only check completion if we got no records in this poll
            if (records.isEmpty()) {
                // Completion is checked only after a poll returns nothing, which avoids asking for
                // positions while data is still arriving.
                keepReading = !areAllPartitionsAtEnd(consumer, partitions, endOffsets);
            }
        }
    }

    private void processRecords(
            ConsumerRecords<CatalogPersistenceKey, CatalogPersistenceValue> records,
            String databaseUuid,
            ConcurrentHashMap<String, InferredTableDiff> tableDiffs) {

        // Records replay in order, so a later record for the same table replaces or removes what
        // an earlier one put.
        for (ConsumerRecord<CatalogPersistenceKey, CatalogPersistenceValue> record : records) {
            // Records with no key, or from another database, are skipped.
            if (record.key() != null
                    && Objects.equals(record.key().getDatabaseUuid(), databaseUuid)) {

                // Null metadata marks a deletion written by removeEntry.
                if (record.value().getTableMetadata() == null) {
                    tableDiffs.remove(record.key().getTopicName());
                } else {
                    tableDiffs.put(
                            record.key().getTopicName(), record.value().getTableMetadata());
                }
            }
        }
    }

    private boolean areAllPartitionsAtEnd(
            Consumer<CatalogPersistenceKey, CatalogPersistenceValue> consumer,
            List<TopicPartition> partitions,
            Map<TopicPartition, Long> endOffsets) {

        for (TopicPartition partition : partitions) {
            // For example, with a captured end offset of 10 and a position of 7, this returns
            // false and reading continues; a position of 10 counts as done.
            if (consumer.position(partition) < endOffsets.get(partition)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops every cached database and lock, so the next put or get for each database reloads it
     * from Kafka.
     */
    public void clear() {
        cache.clear();
        initializationLocks.clear();
    }
}
