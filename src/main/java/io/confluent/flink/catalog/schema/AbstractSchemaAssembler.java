/*
 * Builds a Flink Schema from validated table parts. Physical fields become typed columns that
 * carry their descriptions as comments. The caller's non-physical columns follow, then an optional
 * named primary key, then the watermarks. Subclasses override assemble to adjust the inputs and
 * then delegate here.
 */
package io.confluent.flink.catalog.schema;

import io.confluent.flink.catalog.validation.table.TableTransforms;

import java.util.List;
import java.util.Optional;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.types.logical.RowType;

public abstract class AbstractSchemaAssembler implements SchemaAssembler {

    @Override
    public Schema assemble(
            final TableTransforms.SchemaParts schemaParts,
            final List<Schema.UnresolvedColumn> nonPhysicalColumns) {
        final Schema.Builder builder = Schema.newBuilder();
        schemaParts.physicalFields.forEach(f -> addPhysicalColumn(builder, f));
        // Appended after every physical column, so physical columns always come first in the
        // resulting schema.
        builder.fromColumns(nonPhysicalColumns);
        // The primary key is added only when a constraint name is set; with a null name,
        // primaryKeys is ignored.
        Optional.ofNullable(schemaParts.constraintName)
                .ifPresent(constraint -> addPrimaryKey(builder, constraint, schemaParts.primaryKeys));
        // watermarkDefs must not be null here, because addWatermarks iterates it directly.
        addWatermarks(builder, schemaParts.watermarkDefs);
        return builder.build();
    }

    private static void addPhysicalColumn(Schema.Builder builder, RowType.RowField field) {
        builder.column(field.getName(), DataTypes.of(field.getType()));
        // withComment applies to the column added last, so it must directly follow builder.column
        // for the same field.
        field.getDescription().ifPresent(builder::withComment);
    }

    private static void addPrimaryKey(Schema.Builder builder, String constraintName, List<String> columnNames) {
        builder.primaryKeyNamed(constraintName, columnNames);
    }

    static void addWatermarks(final Schema.Builder builder,
                              final List<TableTransforms.WatermarkDef> watermarks) {
        watermarks.forEach(wm -> builder.watermark(wm.attribute, wm.watermarkExpression));
    }

}
