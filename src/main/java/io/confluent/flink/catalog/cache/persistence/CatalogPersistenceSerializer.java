/*
 * Converts catalog keys and values to and from Kafka bytes: a 4-byte big-endian version number
 * followed by the object's JSON. The four nested classes are the Kafka serializer and deserializer
 * plugins; each forwards to one of the two shared helpers. A null object becomes null bytes, and
 * null bytes become null.
 */
package io.confluent.flink.catalog.cache.persistence;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.JsonProcessingException;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;

public class CatalogPersistenceSerializer {
    /**
     * JavaTimeModule lets the mapper write and read the value's Instant timestamp.
     */
    private static final ObjectMapper OBJECT_MAPPER =
            new ObjectMapper().registerModule(new JavaTimeModule());

    /**
     * Only version 1 can be read back; any other prefix is rejected with a SerializationException.
     */
    private static final Set<Integer> SUPPORTED_VERSIONS = Collections.singleton(1);

    private static <T> byte[] serializeWithVersion(T object, int version) {
        if (object == null) {
            return null;
        }
        try {
            byte[] jsonBytes = OBJECT_MAPPER.writeValueAsBytes(object);
            // The 4 extra bytes hold the version; for version 1 they are 00 00 00 01, and the JSON
            // bytes follow.
            ByteBuffer buffer = ByteBuffer.allocate(4 + jsonBytes.length);
            buffer.putInt(version);
            buffer.put(jsonBytes);
            return buffer.array();
        } catch (JsonProcessingException e) {
            throw new SerializationException("Error serializing object", e);
        }
    }

    private static <T> T deserializeWithVersion(byte[] data, Class<T> clazz, String errorContext) {
        if (data == null) {
            return null;
        }
        try {
            // Fewer than 4 bytes cannot hold the version prefix, so such data is rejected before
            // the version is read.
            if (data.length < 4) {
                throw new SerializationException("Invalid data length for " + errorContext);
            }
            ByteBuffer buffer = ByteBuffer.wrap(data);
            int version = buffer.getInt();

            if (!SUPPORTED_VERSIONS.contains(version)) {
                throw new SerializationException("Unknown " + errorContext + " version: " + version);
            }

            // The JSON is whatever follows the 4-byte prefix, so a 10-byte record yields 6 JSON
            // bytes.
            byte[] jsonBytes = new byte[data.length - 4];
            buffer.get(jsonBytes);
            return OBJECT_MAPPER.readValue(jsonBytes, clazz);
        } catch (IOException e) {
            throw new SerializationException("Error deserializing " + errorContext, e);
        }
    }

    public static class KeySerializer implements Serializer<CatalogPersistenceKey> {
        @Override
        public byte[] serialize(String topic, CatalogPersistenceKey key) {
            // The 0 given for a null key is never written, because serializeWithVersion returns
            // null before using it.
            return serializeWithVersion(key, key != null ? key.getVersion() : 0);
        }
    }

    public static class KeyDeserializer implements Deserializer<CatalogPersistenceKey> {
        @Override
        public CatalogPersistenceKey deserialize(String topic, byte[] data) {
            return deserializeWithVersion(data, CatalogPersistenceKey.class, "CatalogPersistenceKey");
        }
    }

    public static class ValueSerializer implements Serializer<CatalogPersistenceValue> {
        @Override
        public byte[] serialize(String topic, CatalogPersistenceValue value) {
            return serializeWithVersion(value, value != null ? value.getVersion() : 0);
        }
    }

    public static class ValueDeserializer implements Deserializer<CatalogPersistenceValue> {
        @Override
        public CatalogPersistenceValue deserialize(String topic, byte[] data) {
            return deserializeWithVersion(data, CatalogPersistenceValue.class, "CatalogPersistenceValue");
        }
    }
}
