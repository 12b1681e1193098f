/*
 * Pins the byte format of the catalog persistence key and value serializers: a four-byte version
 * header followed by UTF-8 JSON with snake_case field names. Round trips check the format, and bad
 * headers must be rejected.
 */
package io.confluent.flink.catalog.cache.persistence;

import io.confluent.flink.catalog.cache.InferredTableDiff;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CatalogPersistenceSerializerTest {

    /**
     * Drops the four-byte version header; data shorter than four bytes would make the String
     * constructor throw.
     */
    private static String json(byte[] data) {
        return new String(data, 4, data.length - 4, StandardCharsets.UTF_8);
    }

    @Test
    void keyAndValueRoundTripWithTheDeclaredNames() {
        final CatalogPersistenceKey key = new CatalogPersistenceKey(1, "db", "orders");
        final byte[] keyBytes = new CatalogPersistenceSerializer.KeySerializer().serialize("t", key);
        // Version 1 is written as a big-endian int, so the header reads 0, 0, 0, 1.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, Arrays.copyOf(keyBytes, 4));
        assertEquals("{\"version\":1,\"database_uuid\":\"db\",\"topic_name\":\"orders\"}", json(keyBytes));
        assertEquals(key, new CatalogPersistenceSerializer.KeyDeserializer().deserialize("t", keyBytes));

        final InferredTableDiff diff = new InferredTableDiff();
        diff.setOptions(Map.of("k", "v"));
        // Five seconds and seven nanoseconds serialize as the decimal 5.000000007; watermarks were
        // never set, yet they appear as an empty object.
        final CatalogPersistenceValue value = new CatalogPersistenceValue(1, Instant.ofEpochSecond(5, 7), diff);
        final byte[] valueBytes = new CatalogPersistenceSerializer.ValueSerializer().serialize("t", value);
        assertEquals(
                "{\"version\":1,\"update_timestamp\":5.000000007,\"metadata\":{\"options\":{\"k\":\"v\"},\"watermarks\":{}}}",
                json(valueBytes));
        assertEquals(value, new CatalogPersistenceSerializer.ValueDeserializer().deserialize("t", valueBytes));

        // A deletion carries no metadata at all.
        final byte[] deletion = new CatalogPersistenceSerializer.ValueSerializer()
                .serialize("t", new CatalogPersistenceValue(1, Instant.EPOCH, null));
        assertTrue(!json(deletion).contains("metadata"));
    }

    @Test
    void unknownVersionAndShortDataAreRejected() {
        final CatalogPersistenceSerializer.KeyDeserializer deserializer =
                new CatalogPersistenceSerializer.KeyDeserializer();
        // Header 2 comes with a valid empty JSON body, so only the version can cause the
        // rejection.
        final byte[] version2 = {0, 0, 0, 2, '{', '}'};
        assertEquals(
                "Unknown CatalogPersistenceKey version: 2",
                assertThrows(SerializationException.class, () -> deserializer.deserialize("t", version2))
                        .getMessage());
        // Three bytes cannot hold the four-byte header.
        assertThrows(SerializationException.class, () -> deserializer.deserialize("t", new byte[] {0, 0, 1}));
    }
}
