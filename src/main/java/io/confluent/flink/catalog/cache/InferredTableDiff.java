package io.confluent.flink.catalog.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * What ALTER TABLE changed on an inferred table: table options, and watermark expressions per
 * rowtime column.
 */
public class InferredTableDiff {
    private Map<String, String> options = new HashMap<>();

    private Map<String, String> watermarks = new HashMap<>();

    /** The no-arg constructor and setters let Jackson build instances. */
    public InferredTableDiff() {}

    public InferredTableDiff(InferredTableDiff other) {
        this.options = new HashMap<>(other.options);
        this.watermarks = new HashMap<>(other.watermarks);
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public Map<String, String> getWatermarks() {
        return watermarks;
    }

    public void setWatermarks(Map<String, String> watermarks) {
        this.watermarks = watermarks;
    }

    /** True when nothing was changed; not a JSON property. */
    @JsonIgnore
    public boolean isEmpty() {
        return options.isEmpty() && watermarks.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InferredTableDiff that = (InferredTableDiff) o;
        return Objects.equals(options, that.options) && Objects.equals(watermarks, that.watermarks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(options, watermarks);
    }

    @Override
    public String toString() {
        return "InferredTableDiff{" + "options=" + options + ", watermarks=" + watermarks + '}';
    }
}
