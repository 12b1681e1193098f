package io.confluent.flink.catalog.exceptions;

/** The Schema Registry operation that a permission error names. */
public enum OperationType {
    READ,
    WRITE,
    DELETE,
    UNKNOWN;

    /** Case is ignored; any other text gives UNKNOWN. */
    public static OperationType fromString(String operation) {
        for (OperationType type : values()) {
            if (type.name().equalsIgnoreCase(operation)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
