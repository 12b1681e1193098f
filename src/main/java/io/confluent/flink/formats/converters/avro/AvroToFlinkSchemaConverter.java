/*
 * Maps an Avro schema onto a Flink logical type in one recursive pass, and separately collects the
 * defaults of a top-level record's fields. Logical types such as date or decimal are matched
 * before the plain Avro type, and unknown ones fall back to that plain type. Every type comes out
 * NOT NULL, except where a union with null makes it nullable. A set of the record names currently
 * being converted guards against recursive records. A non-record root gets an empty defaults map
 * and is reported as needing a single-field row wrapper.
 */
package io.confluent.flink.formats.converters.avro;

import io.confluent.flink.formats.converters.LogicalTypeWithDefaults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.avro.JsonProperties;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.BinaryType;
import org.apache.flink.table.types.logical.BooleanType;
import org.apache.flink.table.types.logical.DateType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.FloatType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LocalZonedTimestampType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.TimeType;
import org.apache.flink.table.types.logical.VarBinaryType;
import org.apache.flink.table.types.logical.VarCharType;

/** Converts an Avro schema to a Flink logical type. */
public final class AvroToFlinkSchemaConverter {

    /**
     * Holds only static methods and is never instantiated.
     */
    private AvroToFlinkSchemaConverter() {}

    /** Converts the schema; the defaults are those of the top-level record fields. */
    public static LogicalTypeWithDefaults toFlinkSchemaWithDefaults(Schema schema) {
        // A LinkedHashMap keeps the defaults in field declaration order.
        final Map<String, Object> defaults = new LinkedHashMap<>();
        if (schema.getType() == Schema.Type.RECORD) {
            for (Schema.Field field : schema.getFields()) {
                if (field.hasDefaultValue()) {
                    final Object value = field.defaultVal();
                    // Avro marks a null default with its NULL_VALUE object, which is stored as a
                    // Java null. For the field item of type ["null","string"] with default null,
                    // this gives the entry item=null, and a field with no default gets no entry.
                    defaults.put(field.name(), value == JsonProperties.NULL_VALUE ? null : value);
                }
            }
        }
        // Each top-level call starts with an empty path, so no record names are carried over
        // between calls.
        return LogicalTypeWithDefaults.of(convert(schema, new HashSet<>()), defaults);
    }

    /** A non-record schema must be wrapped in a row with a single field. */
    public static boolean shouldWrapWithSingleField(Schema schema) {
        // A record already converts to a row; any other root type, such as a plain string, gives a
        // bare type that needs wrapping.
        return schema.getType() != Schema.Type.RECORD;
    }

    /** Converts to a NOT NULL type, except a union with null; path holds the records being converted. */
    private static LogicalType convert(Schema schema, Set<String> path) {
        // Checked before the base type, so an int annotated as date becomes DATE rather than INT
        // and a long annotated as timestamp-micros becomes a timestamp with precision 6.
        if (schema.getLogicalType() != null) {
            switch (schema.getLogicalType().getName()) {
                case "date":
                    return new DateType(false);
                case "time-millis":
                    return new TimeType(false, 3);
                case "timestamp-millis":
                    return new LocalZonedTimestampType(false, 3);
                case "timestamp-micros":
                    return new LocalZonedTimestampType(false, 6);
                case "decimal":
                    // The cast is sound because Avro uses this class for every logical type named
                    // decimal; precision and scale are carried over unchanged.
                    final LogicalTypes.Decimal decimal = (LogicalTypes.Decimal) schema.getLogicalType();
                    return new DecimalType(false, decimal.getPrecision(), decimal.getScale());
                default:
                    // other logical types: their underlying type
            }
        }
        switch (schema.getType()) {
            case RECORD:
                // add returns false when the record is already on the current path, meaning it
                // contains itself directly or indirectly.
                if (!path.add(schema.getFullName())) {
                    throw new IllegalArgumentException("Recursive Avro record not supported: " + schema.getFullName());
                }
                final List<RowType.RowField> fields = new ArrayList<>();
                for (Schema.Field field : schema.getFields()) {
                    // The field's doc string becomes the column description; the example's id
                    // field gets its doc text "order id".
                    fields.add(new RowType.RowField(field.name(), convert(field.schema(), path), field.doc()));
                }
                // Removing the name after its fields are done lets the same record appear in
                // sibling fields without being taken for recursion.
                path.remove(schema.getFullName());
                return new RowType(false, fields);
            case UNION:
                // Copied so that removing the null branches leaves the schema's own list
                // unchanged.
                final List<Schema> types = new ArrayList<>(schema.getTypes());
                types.removeIf(type -> type.getType() == Schema.Type.NULL);
                // ["null","string","int"] leaves two types and ["null"] leaves none; both are
                // rejected.
                if (types.size() != 1) {
                    throw new IllegalArgumentException(
                            "Only a union of null and one other type is supported: " + schema);
                }
                // Nullable exactly when a null branch was removed: ["null","string"] gives 1 < 2
                // and so a nullable STRING.
                return convert(types.get(0), path).copy(types.size() < schema.getTypes().size());
            case ARRAY:
                return new ArrayType(false, convert(schema.getElementType(), path));
            case MAP:
                // Map keys are always strings in Avro, so the key type is a NOT NULL VARCHAR of
                // maximum length.
                return new MapType(
                        false, new VarCharType(false, VarCharType.MAX_LENGTH), convert(schema.getValueType(), path));
            case ENUM:
            case STRING:
                // Enum symbols are read as plain strings, so an enum becomes the same VARCHAR as a
                // string.
                return new VarCharType(false, VarCharType.MAX_LENGTH);
            case BOOLEAN:
                return new BooleanType(false);
            case INT:
                return new IntType(false);
            case LONG:
                return new BigIntType(false);
            case FLOAT:
                return new FloatType(false);
            case DOUBLE:
                return new DoubleType(false);
            case BYTES:
                return new VarBinaryType(false, VarBinaryType.MAX_LENGTH);
            case FIXED:
                // The binary length is the fixed size declared in the schema.
                return new BinaryType(false, schema.getFixedSize());
            default:
                // Reached, for example, by a bare null schema outside a union.
                throw new IllegalArgumentException("Unsupported Avro type: " + schema);
        }
    }
}
