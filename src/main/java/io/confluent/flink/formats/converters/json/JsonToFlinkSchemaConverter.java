/*
 * Maps an everit JSON schema onto a Flink logical type in one recursive pass, and separately
 * collects the defaults of a top-level object's properties. An object with properties becomes a
 * row, where a property not listed as required becomes nullable. An object with only an
 * additional-properties schema becomes a map with string keys. Combined schemas must reduce to a
 * single type once null is left out, and references are followed into the schema they point to. A
 * set of the object schemas currently being converted, compared by identity, guards against
 * recursion through those references.
 */
package io.confluent.flink.formats.converters.json;

import io.confluent.flink.formats.converters.LogicalTypeWithDefaults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.BooleanType;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.MapType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;
import org.everit.json.schema.ArraySchema;
import org.everit.json.schema.BooleanSchema;
import org.everit.json.schema.CombinedSchema;
import org.everit.json.schema.EnumSchema;
import org.everit.json.schema.NullSchema;
import org.everit.json.schema.NumberSchema;
import org.everit.json.schema.ObjectSchema;
import org.everit.json.schema.ReferenceSchema;
import org.everit.json.schema.Schema;
import org.everit.json.schema.StringSchema;
import org.json.JSONObject;

/** Converts a JSON schema to a Flink logical type. */
public final class JsonToFlinkSchemaConverter {

    /**
     * Holds only static methods and is never instantiated.
     */
    private JsonToFlinkSchemaConverter() {}

    /** Converts the schema; the defaults are those of the top-level object properties. */
    public static LogicalTypeWithDefaults toFlinkSchemaWithDefaults(Schema schema) {
        // Keeps defaults in the order getPropertySchemas iterates.
        final Map<String, Object> defaults = new LinkedHashMap<>();
        if (schema instanceof ObjectSchema) {
            ((ObjectSchema) schema).getPropertySchemas().forEach((name, property) -> {
                if (property.hasDefaultValue()) {
                    final Object value = property.getDefaultValue();
                    // JSON null defaults arrive as JSONObject.NULL and are stored as a Java null.
                    defaults.put(name, value == JSONObject.NULL ? null : value);
                }
            });
        }
        // Identity comparison treats two separate but equal-looking schemas as different, so only
        // a schema reached again through a reference counts as recursion.
        final Set<Schema> path = Collections.newSetFromMap(new IdentityHashMap<>());
        return LogicalTypeWithDefaults.of(convert(schema, path), defaults);
    }

    /** A non-object schema must be wrapped in a row with a single field. */
    public static boolean shouldWrapWithSingleField(Schema schema) {
        return !(schema instanceof ObjectSchema);
    }

    /** Converts to a NOT NULL type, except a combination with null; path holds the objects being converted. */
    private static LogicalType convert(Schema schema, Set<Schema> path) {
        if (schema instanceof ObjectSchema) {
            final ObjectSchema object = (ObjectSchema) schema;
            // For example, {"type":"object","additionalProperties":{"type":"integer"}} has no
            // properties and so becomes MAP<STRING, BIGINT>, with both sides NOT NULL.
            if (object.getPropertySchemas().isEmpty() && object.getSchemaOfAdditionalProperties() != null) {
                return new MapType(false, new VarCharType(false, VarCharType.MAX_LENGTH),
                        convert(object.getSchemaOfAdditionalProperties(), path));
            }
            // Checked only for objects that become rows, since only those can contain themselves
            // through properties and references.
            if (!path.add(schema)) {
                throw new IllegalArgumentException("Recursive JSON schema not supported: " + schema);
            }
            final List<RowType.RowField> fields = new ArrayList<>();
            object.getPropertySchemas().forEach((name, property) -> {
                final LogicalType type = convert(property, path);
                // A property missing from the required list becomes nullable, whatever type its
                // own schema gives.
                final boolean required = object.getRequiredProperties().contains(name);
                fields.add(new RowType.RowField(name, required ? type : type.copy(true), property.getDescription()));
            });
            // Removing the schema after its properties are done lets the same object schema appear
            // in several sibling properties.
            path.remove(schema);
            return new RowType(false, fields);
        }
        if (schema instanceof CombinedSchema) {
            // each non-null subschema must give the same type, e.g. {"type": "string", "enum": [...]}
            final CombinedSchema combined = (CombinedSchema) schema;
            // Stays null until the first non-null subschema is converted.
            LogicalType type = null;
            for (Schema subschema : combined.getSubschemas()) {
                if (!(subschema instanceof NullSchema)) {
                    final LogicalType subtype = convert(subschema, path);
                    // Flink's type equality includes nullability, so subschemas that differ only
                    // in being nullable also count as different types.
                    if (type != null && !type.equals(subtype)) {
                        throw new IllegalArgumentException(
                                "Combined JSON schema of several types not supported: " + schema);
                    }
                    type = subtype;
                }
            }
            // Reached when every subschema is a NullSchema, which leaves no type to use.
            if (type == null) {
                throw new IllegalArgumentException("Unsupported JSON schema: " + schema);
            }
            // Nullable when any subschema is a NullSchema: anyOf [null, string] gives a nullable
            // STRING.
            return type.copy(combined.getSubschemas().stream().anyMatch(NullSchema.class::isInstance));
        }
        if (schema instanceof ReferenceSchema) {
            // Following the reference puts the target back through the object check above, which
            // is where a loop is detected.
            return convert(((ReferenceSchema) schema).getReferredSchema(), path);
        }
        // Only arrays with a single schema for all items are handled; any other array falls
        // through to the final exception.
        if (schema instanceof ArraySchema && ((ArraySchema) schema).getAllItemSchema() != null) {
            return new ArrayType(false, convert(((ArraySchema) schema).getAllItemSchema(), path));
        }
        if (schema instanceof StringSchema || schema instanceof EnumSchema) {
            return new VarCharType(false, VarCharType.MAX_LENGTH);
        }
        if (schema instanceof NumberSchema) {
            // An integer schema becomes BIGINT and any other number becomes DOUBLE.
            return ((NumberSchema) schema).requiresInteger() ? new BigIntType(false) : new DoubleType(false);
        }
        if (schema instanceof BooleanSchema) {
            return new BooleanType(false);
        }
        throw new IllegalArgumentException("Unsupported JSON schema: " + schema);
    }
}
