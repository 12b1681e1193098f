/*
 * Key of a metadata record, naming a format version, a database UUID and a table, stored under the
 * JSON name topic_name. Jackson maps the three fields to version, database_uuid and topic_name,
 * using the no-argument constructor and setters when it reads a record back.
 */
package io.confluent.flink.catalog.cache.persistence;

import java.util.Objects;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.annotation.JsonProperty;

public class CatalogPersistenceKey {
    @JsonProperty("version")
    private int version;

    @JsonProperty("database_uuid")
    private String databaseUuid;

    @JsonProperty("topic_name")
    private String topicName;

    public CatalogPersistenceKey() {}

    /**
     * TableCache always passes version 1, and the serializer writes this field as the 4-byte
     * prefix in front of the JSON.
     */
    public CatalogPersistenceKey(int version, String databaseUuid, String topicName) {
        this.version = version;
        this.databaseUuid = databaseUuid;
        this.topicName = topicName;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getDatabaseUuid() {
        return databaseUuid;
    }

    public void setDatabaseUuid(String databaseUuid) {
        this.databaseUuid = databaseUuid;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    /**
     * Two keys are equal only when version, database UUID and table name all match, and hashCode
     * combines the same three fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CatalogPersistenceKey that = (CatalogPersistenceKey) o;
        return version == that.version
                && Objects.equals(databaseUuid, that.databaseUuid)
                && Objects.equals(topicName, that.topicName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, databaseUuid, topicName);
    }

    @Override
    public String toString() {
        return "CatalogPersistenceKey{"
                + "version="
                + version
                + ", databaseUuid='"
                + databaseUuid
                + '\''
                + ", topicName='"
                + topicName
                + '\''
                + '}';
    }
}
