/*
 * Tests DefaultSchemaRegistryManager two ways: against an in-process HTTP registry shared by every
 * test that uses manager, and against FailingClient, which goes straight to the constructor to
 * script REST errors. The shared registry keeps subjects between tests, so each test registers
 * under its own subject names. With the scripted client the tests count calls to pin down which
 * errors are retried, how many attempts are made and which messages reach the user.
 * CESchemaProvider runs on top of the manager to check how schema discovery skips subjects and
 * fails.
 */
package io.confluent.flink.catalog.schemaregistry;

import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.SchemaMetadata;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;
import io.confluent.kafka.schemaregistry.standin.SchemaRegistryServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The manager against the registry stand-in, and against a client that fails as a registry would. */
class DefaultSchemaRegistryManagerTest {

    private static final String ORDER =
            "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":\"long\"}]}";
    private static final ConfigOption<String> VALUE_FORMAT =
            ConfigOptions.key("value.format").stringType().noDefaultValue();
    /**
     * Id 7, version 1 and a null schema type, which registry replies use for Avro; the
     * FailingClient tests return it as the subject's latest version.
     */
    private static final SchemaMetadata ORDER_METADATA = new SchemaMetadata(7, 1, null, ORDER, null);

    private static HttpServer server;
    private static DefaultSchemaRegistryManager manager;

    @BeforeAll
    static void startRegistry() throws IOException {
        // Port 0 lets the system pick a free port, which the next line reads back from the server
        // address.
        server = SchemaRegistryServer.start(0);
        manager = DefaultSchemaRegistryManager.create("c", "http://localhost:" + server.getAddress().getPort(), Map.of());
    }

    @AfterAll
    static void stopRegistry() throws IOException {
        manager.close();
        server.stop(0);
    }

    private static AvroSchema avro(String text, SchemaReference... references) {
        // References are passed through, but resolved references stay empty, and the last argument
        // marks the schema as new.
        return new AvroSchema(text, List.of(references), Map.of(), null, null, null, true);
    }

    private static String rowType(String subject) throws SchemaRegistryException {
        return manager.getSchemaRegistryEntry(subject).orElseThrow().flinkSchema.logicalType.asSummaryString();
    }

    @Test
    void registerLookUpAndDeleteASubject() throws Exception {
        final int id = manager.registerSchema("orders-value", avro(ORDER));
        final TableTransforms.SchemaRegistryEntry entry = manager.getSchemaRegistryEntry("orders-value").orElseThrow();
        assertEquals(id, entry.id);
        assertEquals("avro-registry", entry.format);
        assertEquals("ROW<`id` BIGINT NOT NULL> NOT NULL", entry.flinkSchema.logicalType.asSummaryString());
        // A top-level record needs no wrapping, and this schema references nothing.
        assertFalse(entry.shouldWrapWithSingleFieldRowType || entry.hasReferences);

        manager.deleteSubject("orders-value");
        assertTrue(manager.getSchemaRegistryEntry("orders-value").isEmpty());
        // Deleting a subject that no longer exists is expected to pass without an exception.
        manager.deleteSubject("orders-value");
    }

    @Test
    void eachFormatAndReferencedSchemaMapsToItsRowType() throws Exception {
        manager.registerSchema("users-value", new JsonSchema(
                "{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}},\"required\":[\"name\"]}",
                List.of(), Map.of(), null, null, null));
        // Properties listed in required become NOT NULL.
        assertEquals("ROW<`name` STRING NOT NULL> NOT NULL", rowType("users-value"));

        manager.registerSchema("pets-value", new ProtobufSchema(
                "syntax = \"proto3\"; message Pet { string name = 1; Toy toy = 2; } message Toy { int32 id = 1; }",
                List.of(), Map.of(), null, null, null, null));
        // The first message, Pet, becomes the row; its proto3 scalar maps to NOT NULL, while the
        // message-typed field toy stays nullable.
        assertEquals("ROW<`name` STRING NOT NULL, `toy` ROW<`id` INT NOT NULL>> NOT NULL", rowType("pets-value"));

        // A fixed type is not a record, so this entry is flagged for single-field wrapping at the
        // end of the test.
        manager.registerSchema("id-value", avro("{\"type\":\"fixed\",\"name\":\"Id\",\"size\":4}"));
        // The reference named Id points at version 1 of id-value, which the lookup must resolve
        // for the field to map to BINARY(4).
        manager.registerSchema("tagged-value", avro(
                "{\"type\":\"record\",\"name\":\"Tagged\",\"fields\":[{\"name\":\"id\",\"type\":\"Id\"}]}",
                new SchemaReference("Id", "id-value", 1)));
        final TableTransforms.SchemaRegistryEntry tagged = manager.getSchemaRegistryEntry("tagged-value").orElseThrow();
        assertTrue(tagged.hasReferences);
        assertEquals("ROW<`id` BINARY(4) NOT NULL> NOT NULL", tagged.flinkSchema.logicalType.asSummaryString());
        assertTrue(manager.getSchemaRegistryEntry("id-value").orElseThrow().shouldWrapWithSingleFieldRowType);
    }

    @Test
    void fetchSchemasSkipsMissingSubjects() throws Exception {
        manager.registerSchema("present-value", avro(ORDER));
        // Even with FAIL error handling, a subject that does not exist is dropped instead of
        // failing the fetch, which leaves one entry.
        final Map<ConfigOption<String>, List<TableTransforms.SchemaRegistryEntry>> schemas =
                new CESchemaProvider(manager).fetchSchemas(
                        Map.of(VALUE_FORMAT, TableTransforms.SubjectsWithAssociationInfo.of(
                                List.of("missing-value", "present-value"))),
                        TableTransforms.SchemaProvider.ErrorHandling.FAIL);
        assertEquals(1, schemas.get(VALUE_FORMAT).size());
        assertEquals("present-value", schemas.get(VALUE_FORMAT).get(0).subject);
    }

    @Test
    void unmappableSchemaAndClosedPortFail() throws Exception {
        manager.registerSchema("union-value", avro("[\"int\",\"string\"]"));
        // A top-level Avro union has no row mapping, and the error names the subject.
        assertTrue(assertThrows(SchemaRegistryException.class, () -> manager.getSchemaRegistryEntry("union-value"))
                .getMessage().startsWith("Could not map Schema Registry schema to Flink types for subject 'union-value'"));

        final int closedPort;
        // Binding to port 0 and then closing the socket leaves a port with no listener, so the
        // manager's first request has its connection refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (DefaultSchemaRegistryManager unreachable =
                DefaultSchemaRegistryManager.create("c", "http://localhost:" + closedPort, Map.of())) {
            assertThrows(SchemaRegistryConnectionException.class, () -> unreachable.getSchemaRegistryEntry("s"));
        }
    }

    /** Throws the queued failures, one a call, then answers. */
    private static final class FailingClient implements SchemaRegistryClient {
        private final Deque<RestClientException> failures;
        private final SchemaMetadata metadata;
        /**
         * Counts every call, whether it failed or not; the tests compare it with the number of
         * queued failures to work out retries.
         */
        private int calls;
        private boolean closed;

        FailingClient(SchemaMetadata metadata, RestClientException... failures) {
            this.metadata = metadata;
            this.failures = new ArrayDeque<>(List.of(failures));
        }

        /**
         * Failures are thrown in the order passed, one per call across all methods; once the queue
         * is empty, each call answers normally.
         */
        private void failOnce() throws RestClientException {
            calls++;
            if (!failures.isEmpty()) {
                throw failures.poll();
            }
        }

        @Override
        public SchemaMetadata getLatestSchemaMetadata(String subject) throws RestClientException {
            failOnce();
            return metadata;
        }

        @Override
        public ParsedSchema getSchemaBySubjectAndId(String subject, int id) throws RestClientException {
            failOnce();
            return null;
        }

        @Override
        public int register(String subject, ParsedSchema schema) throws RestClientException {
            failOnce();
            return 1;
        }

        @Override
        public List<Integer> deleteSubject(String subject) throws RestClientException {
            failOnce();
            return List.of(1);
        }

        @Override
        public void close() {
            closed = true;
        }
    }

    /**
     * Builds a new manager around the given client and returns the message of the
     * SchemaRegistryException its lookup must throw.
     */
    private static String failure(FailingClient client) {
        return assertThrows(SchemaRegistryException.class,
                () -> new DefaultSchemaRegistryManager("c", client, null).getSchemaRegistryEntry("orders-value"))
                .getMessage();
    }

    @Test
    void permissionErrorsNameTheCatalogOrTheDeniedOperation() {
        // A 401 gives a message that names only the catalog, here c.
        assertEquals("Permission denied to access the Schema Registry for catalog 'c'",
                failure(new FailingClient(ORDER_METADATA, new RestClientException("Unauthorized", 401, 401))));
        // For a 403, the operation after "denied operation" in the server message appears
        // upper-cased in the result.
        assertEquals("Permission denied to WRITE on Schema Registry subject 'orders-value'",
                failure(new FailingClient(ORDER_METADATA, new RestClientException(
                        "User is denied operation Write on Subject: orders-value", 403, 40301))));
        final FailingClient forbidden = new FailingClient(ORDER_METADATA, new RestClientException("Forbidden", 403, 40301));
        assertEquals("Permission denied to UNKNOWN on Schema Registry subject 'orders-value'", failure(forbidden));
        // With no operation in the message the result says UNKNOWN, and the single call shows that
        // a 403 is not retried.
        assertEquals(1, forbidden.calls);
        // No failures are queued, so the call succeeds and the error comes from the XML schema
        // type.
        assertTrue(failure(new FailingClient(new SchemaMetadata(7, 1, "XML", "<x/>", null)))
                .endsWith("Unsupported schema type 'XML'"));
    }

    @Test
    void serverErrorsAreRetriedAndMissingSubjectsAreNot() throws Exception {
        final FailingClient flaky = new FailingClient(ORDER_METADATA,
                new RestClientException("boom", 500, 50001), new RestClientException("boom", 500, 50001));
        assertTrue(new DefaultSchemaRegistryManager("c", flaky, null).getSchemaRegistryEntry("orders-value").isPresent());
        // Two queued 500 errors and then success: the third attempt returns the entry, so three
        // calls are counted.
        assertEquals(3, flaky.calls);

        final RestClientException notFound = new RestClientException("Subject not found", 404, 40401);
        final FailingClient missing = new FailingClient(ORDER_METADATA, notFound, notFound);
        final DefaultSchemaRegistryManager missingManager = new DefaultSchemaRegistryManager("c", missing, null);
        assertTrue(missingManager.getSchemaRegistryEntry("orders-value").isEmpty());
        missingManager.deleteSubject("orders-value");
        // One call for the lookup and one for the delete, so a 404 is not retried; the lookup
        // turns it into an empty result and the delete raises nothing.
        assertEquals(2, missing.calls);

        final RestClientException down = new RestClientException("down", 500, 50001);
        final FailingClient broken = new FailingClient(ORDER_METADATA, down, down, down);
        final CESchemaProvider provider = new CESchemaProvider(new DefaultSchemaRegistryManager("c", broken, null));
        assertThrows(TableTransforms.DiscoveryException.class, () -> provider.fetchSchemas(
                Map.of(VALUE_FORMAT, TableTransforms.SubjectsWithAssociationInfo.of(List.of("orders-value"))),
                TableTransforms.SchemaProvider.ErrorHandling.FAIL));
        // Three failures are queued, so a fourth call would have succeeded; a count of three
        // together with the DiscoveryException shows the manager stops after three attempts.
        assertEquals(3, broken.calls);
        provider.close();
        // Closing the provider reaches the client through the manager.
        assertTrue(broken.closed);
    }
}
