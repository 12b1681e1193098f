/*
 * Runs the TableCache from getInstance against one in-process Kafka node, which starts once for
 * the class and is shared by every test. The cache is cleared before each test. Most tests clear
 * it again partway through and expect the same answers, so what put stores must be read back
 * through the cluster manager and not only from memory. Method order matters only for the first
 * test, which checks the cluster before any put has run.
 */
package io.confluent.flink.catalog.cache;

import io.confluent.flink.catalog.kafka.KafkaClusterManager;

import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/** TableCache against a broker started in process. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TableCacheTest {

    private static KafkaClusterTestKit cluster;
    private static KafkaClusterManager clusterManager;
    private final TableCache cache = TableCache.getInstance();

    @BeforeAll
    static void startBroker() throws Exception {
        // Combined mode with one broker and one controller node gives a single KRaft node that
        // plays both roles.
        cluster = new KafkaClusterTestKit.Builder(
                new TestKitNodes.Builder().setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .build();
        // Storage must be formatted before startup, and the wait keeps the cluster manager from
        // connecting to a broker that is not yet serving.
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        clusterManager = new KafkaClusterManager(Map.of("bootstrap.servers", cluster.bootstrapServers()));
    }

    @AfterAll
    static void stopBroker() throws Exception {
        cluster.close();
    }

    @BeforeEach
    void startLikeANewRun() {
        cache.clear();
    }

    private static InferredTableDiff diff(String option, String value) {
        final InferredTableDiff diff = new InferredTableDiff();
        diff.setOptions(Map.of(option, value));
        diff.setWatermarks(Map.of("$rowtime", "`$rowtime` - INTERVAL '1' SECOND"));
        return diff;
    }

    /**
     * Order 1 runs this test ahead of the unannotated ones, because the topic check only means
     * something before any put has run.
     */
    @Test
    @Order(1)
    void getWithoutTopicReturnsNullAndCreatesNothing() throws Exception {
        assertNull(cache.get(clusterManager, "db", "orders"));
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", cluster.bootstrapServers()))) {
            assertFalse(admin.listTopics().names().get().contains("_confluent_sr_catalog"));
        }
    }

    @Test
    void putIsReadBackAfterAReload() {
        final InferredTableDiff diff = diff("scan.startup.mode", "earliest-offset");
        cache.put(clusterManager, "db", "orders", diff);
        assertEquals(diff, cache.get(clusterManager, "db", "orders"));

        cache.clear();
        assertEquals(diff, cache.get(clusterManager, "db", "orders"));
    }

    @Test
    void emptyOrNullDiffDeletesAlsoAfterAReload() {
        cache.put(clusterManager, "db", "payments", diff("a", "1"));
        // An empty diff counts as a deletion, as null does below, and the later clear shows that
        // both deletions also hold for the stored copy.
        cache.put(clusterManager, "db", "payments", new InferredTableDiff());
        assertNull(cache.get(clusterManager, "db", "payments"));
        cache.put(clusterManager, "db", "refunds", diff("b", "2"));
        cache.put(clusterManager, "db", "refunds", null);

        cache.clear();
        assertNull(cache.get(clusterManager, "db", "payments"));
        assertNull(cache.get(clusterManager, "db", "refunds"));
    }

    @Test
    void databasesDoNotSeeEachOthersTables() {
        cache.put(clusterManager, "db-a", "shared", diff("owner", "a"));
        cache.put(clusterManager, "db-b", "shared", diff("owner", "b"));
        assertNull(cache.get(clusterManager, "db-c", "shared"));

        cache.clear();
        assertEquals(diff("owner", "a"), cache.get(clusterManager, "db-a", "shared"));
        assertEquals(diff("owner", "b"), cache.get(clusterManager, "db-b", "shared"));
    }
}
