/*
 * Converts the first message type declared in a protobuf file descriptor into a Flink row, always
 * with an empty defaults map. Messages become NOT NULL rows whose fields keep declaration order.
 * Each field is then typed as a map, an array, or a scalar or nested row that is nullable only
 * when the field has presence. A set of the message names currently being converted guards against
 * messages that contain themselves.
 */
package io.confluent.flink.formats.converters.protobuf;

import io.confluent.flink.formats.converters.LogicalTypeWithDefaults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.BooleanType;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.FloatType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarBinaryType;
import org.apache.flink.table.types.logical.VarCharType;

/** Converts the first message of a protobuf file to a Flink logical type. */
public final class ProtoToFlinkSchemaConverter {

    /**
     * Holds only static methods and is never instantiated.
     */
    private ProtoToFlinkSchemaConverter() {}

    /** Converts the file's first message; protobuf fields have no defaults here. */
    public static LogicalTypeWithDefaults toFlinkSchemaWithDefaults(FileDescriptor file) {
        // Only the first top-level message is used; a file with no messages makes get(0) throw
        // IndexOutOfBoundsException.
        return LogicalTypeWithDefaults.of(
                convertMessage(file.getMessageTypes().get(0), new HashSet<>()), new HashMap<>());
    }

    /** Converts to a NOT NULL row; path holds the messages being converted. */
    private static RowType convertMessage(Descriptor message, Set<String> path) {
        // add returns false when the message is already on the current path, meaning it contains
        // itself directly or indirectly.
        if (!path.add(message.getFullName())) {
            throw new IllegalArgumentException("Recursive protobuf message not supported: " + message.getFullName());
        }
        final List<RowType.RowField> fields = new ArrayList<>();
        for (FieldDescriptor field : message.getFields()) {
            // Protobuf fields have no doc text here, so the columns have no description.
            fields.add(new RowType.RowField(field.getName(), convertField(field, path)));
        }
        // Removing the name afterwards allows the same message type in several sibling fields.
        path.remove(message.getFullName());
        return new RowType(false, fields);
    }

    /** Fields with presence are nullable; repeated and map fields are NOT NULL. */
    private static LogicalType convertField(FieldDescriptor field, Set<String> path) {
        // Checked before the repeated case, because a map field is also a repeated field of entry
        // messages and would otherwise become an array of rows.
        if (field.isMapField()) {
            final Descriptor entry = field.getMessageType();
            // A map entry message keeps the key in field number 1 and the value in field number 2.
            return new MapType(
                    false, convertField(entry.findFieldByNumber(1), path), convertField(entry.findFieldByNumber(2), path));
        }
        final LogicalType type = convertType(field, path);
        // Repeated fields become NOT NULL arrays of NOT NULL elements. Other fields become
        // nullable only with presence, so a plain proto3 int32 becomes INT NOT NULL while a
        // message-typed field becomes a nullable row.
        return field.isRepeated() ? new ArrayType(false, type) : type.copy(field.hasPresence());
    }

    private static LogicalType convertType(FieldDescriptor field, Set<String> path) {
        // Unsigned 32-bit kinds go to BIGINT so their full range fits, while signed 32-bit kinds
        // stay INT.
        switch (field.getType()) {
            case INT32:
            case SINT32:
            case SFIXED32:
                return new IntType(false);
            case INT64:
            case SINT64:
            case SFIXED64:
            case UINT32:
            case FIXED32:
            case UINT64:
            case FIXED64:
                return new BigIntType(false);
            case FLOAT:
                return new FloatType(false);
            case DOUBLE:
                return new DoubleType(false);
            case BOOL:
                return new BooleanType(false);
            case STRING:
            case ENUM:
                return new VarCharType(false, VarCharType.MAX_LENGTH);
            case BYTES:
                return new VarBinaryType(false, VarBinaryType.MAX_LENGTH);
            case MESSAGE:
                // Nested messages recurse through the shared path, so a cycle between messages is
                // caught.
                return convertMessage(field.getMessageType(), path);
            default:
                // Reached by field types the switch does not list, such as groups.
                throw new IllegalArgumentException("Unsupported protobuf field type: " + field.getType());
        }
    }
}
