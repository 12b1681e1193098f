/*
 * Walks one Avro subject through the catalog's pieces in order: it registers the schema, fetches
 * it back through the provider as registry entries, builds schema parts from the entry's row type,
 * and assembles a table schema from those parts. It then stores an inferred-table diff in the
 * table cache for one cluster, database and table, and reads it back. It ends by deleting the
 * subject and looking it up again. The registry manager is shared by the provider and the direct
 * register, delete and lookup calls. The provider is closed when the try block ends.
 */
package io.confluent.flink.catalog.example;

import io.confluent.flink.catalog.cache.InferredTableDiff;
import io.confluent.flink.catalog.cache.TableCache;
import io.confluent.flink.catalog.kafka.KafkaClusterManager;
import io.confluent.flink.catalog.schema.OSSSchemaAssembler;
import io.confluent.flink.catalog.schemaregistry.CESchemaProvider;
import io.confluent.flink.catalog.schemaregistry.DefaultSchemaRegistryManager;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;

import java.util.List;
import java.util.Map;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.table.types.logical.RowType;

/**
 * Goes through the catalog's jobs as a catalog would. Arguments: a Kafka bootstrap server and a
 * Schema Registry URL.
 */
public class CatalogExample {

    /**
     * Record with a NOT NULL long id that has a doc string, and an item that is a union of null
     * and string with default null; the Avro converter turns these into BIGINT NOT NULL and a
     * nullable STRING, with defaults {item=null}.
     */
    private static final String ORDER_SCHEMA =
            "{\"type\":\"record\",\"name\":\"Order\",\"namespace\":\"shop\",\"fields\":["
                    + "{\"name\":\"id\",\"type\":\"long\",\"doc\":\"order id\"},"
                    + "{\"name\":\"item\",\"type\":[\"null\",\"string\"],\"default\":null}]}";

    public static void main(String[] args) throws Exception {
        final String subject = "orders-value";
        final DefaultSchemaRegistryManager registry =
                DefaultSchemaRegistryManager.create("example", args[1], Map.of());
        // The provider reads through the same registry manager, so the subject registered on the
        // next line is the one it fetches.
        try (CESchemaProvider provider = new CESchemaProvider(registry)) {
            final int id = registry.registerSchema(
                    subject, new AvroSchema(ORDER_SCHEMA, List.of(), Map.of(), null, null, null, true));
            System.out.println("Registered " + subject + " with id " + id);

            final ConfigOption<String> valueFormat =
                    ConfigOptions.key("value.format").stringType().noDefaultValue();
            // The result map is keyed by format option, so the entries are read back with the same
            // valueFormat option used as the request key; the request asks for both the real
            // subject and "missing-value".
            final List<TableTransforms.SchemaRegistryEntry> entries = provider.fetchSchemas(
                    Map.of(valueFormat, TableTransforms.SubjectsWithAssociationInfo.of(List.of(subject, "missing-value"))),
                    TableTransforms.SchemaProvider.ErrorHandling.FAIL)
                    .get(valueFormat);
            System.out.println("Entries found for " + subject + " and missing-value: " + entries.size());
            final TableTransforms.SchemaRegistryEntry entry = entries.get(0);
            System.out.println("Row type of " + subject + ": " + entry.flinkSchema.logicalType);

            // The cast holds only when the converted type is a row, as a record schema gives;
            // buckets, primary key, constraint name and watermarks are left null or empty.
            final TableTransforms.SchemaParts parts = TableTransforms.SchemaParts.of(
                    ((RowType) entry.flinkSchema.logicalType).getFields(),
                    null, List.of(), null, List.of(), entry.flinkSchema.defaultValues, List.of());
            System.out.println("Table schema: " + OSSSchemaAssembler.INSTANCE.assemble(parts, List.of()));

            final KafkaClusterManager kafka = new KafkaClusterManager(Map.of("bootstrap.servers", args[0]));
            final TableCache cache = TableCache.getInstance();
            final InferredTableDiff diff = new InferredTableDiff();
            diff.setOptions(Map.of("scan.startup.mode", "earliest-offset"));
            // The cache key is the cluster manager together with the database and table names.
            cache.put(kafka, "example-db", "orders", diff);
            cache.clear();
            System.out.println("Diff read back after clear: " + cache.get(kafka, "example-db", "orders"));
            // An empty diff is put under the same key, and the next line reads back what the cache
            // now holds for it.
            cache.put(kafka, "example-db", "orders", new InferredTableDiff());
            System.out.println("Diff after delete: " + cache.get(kafka, "example-db", "orders"));

            registry.deleteSubject(subject);
            System.out.println("Deleted " + subject + "; lookup now: " + registry.getSchemaRegistryEntry(subject));
        }
    }
}
