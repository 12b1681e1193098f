package io.confluent.flink.catalog.cache.persistence;

import io.confluent.flink.catalog.cache.InferredTableDiff;

import java.time.Instant;
import java.util.Objects;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.annotation.JsonInclude;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Value of a metadata record: a format version, the time the record was built and the table's
 * InferredTableDiff. JSON field names are version, update_timestamp and metadata. When the
 * metadata is null the metadata field is left out of the JSON, and it reads back as null, which
 * TableCache treats as deleting the table.
 */
public class CatalogPersistenceValue {
    @JsonProperty("version")
    private int version;

    @JsonProperty("update_timestamp")
    private Instant updateTimestamp;

    /**
     * NON_NULL omits the field when there is no metadata, so deletion records carry only the
     * version and timestamp.
     */
    @JsonProperty("metadata")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private InferredTableDiff tableMetadata;

    public CatalogPersistenceValue() {}

    public CatalogPersistenceValue(
            int version, Instant updateTimestamp, InferredTableDiff tableMetadata) {
        this.version = version;
        this.updateTimestamp = updateTimestamp;
        this.tableMetadata = tableMetadata;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Instant getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setUpdateTimestamp(Instant updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public InferredTableDiff getTableMetadata() {
        return tableMetadata;
    }

    public void setTableMetadata(InferredTableDiff tableMetadata) {
        this.tableMetadata = tableMetadata;
    }

    /**
     * Equality includes the timestamp, so two values with the same metadata but built at different
     * times are not equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CatalogPersistenceValue that = (CatalogPersistenceValue) o;
        return version == that.version
                && Objects.equals(updateTimestamp, that.updateTimestamp)
                && Objects.equals(tableMetadata, that.tableMetadata);
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, updateTimestamp, tableMetadata);
    }

    @Override
    public String toString() {
        return "CatalogPersistenceValue{"
                + "version="
                + version
                + ", updateTimestamp="
                + updateTimestamp
                + ", tableMetadata="
                + tableMetadata
                + '}';
    }
}
