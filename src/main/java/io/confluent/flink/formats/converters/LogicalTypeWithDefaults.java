package io.confluent.flink.formats.converters;

import java.util.Map;

import org.apache.flink.table.types.logical.LogicalType;

/** A schema converted to a Flink type, with the default values of its top-level fields. */
public class LogicalTypeWithDefaults {

    public final LogicalType logicalType;

    /** Field name to default value; fields without a default are absent. */
    public final Map<String, Object> defaultValues;

    private LogicalTypeWithDefaults(LogicalType logicalType, Map<String, Object> defaultValues) {
        this.logicalType = logicalType;
        this.defaultValues = defaultValues;
    }

    public static LogicalTypeWithDefaults of(
            LogicalType logicalType, Map<String, Object> defaultValues) {
        return new LogicalTypeWithDefaults(logicalType, defaultValues);
    }

    @Override
    public String toString() {
        return "LogicalTypeWithDefaults{logicalType=" + logicalType + ", defaultValues=" + defaultValues + '}';
    }
}
