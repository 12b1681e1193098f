/*
 * Adjusts the schema parts before the shared assembly in AbstractSchemaAssembler. It ensures there
 * is at least one watermark, and it always prepends a virtual $rowtime metadata column, even when
 * the caller supplies its own watermarks. Every other part is copied unchanged into a new
 * SchemaParts.
 */
package io.confluent.flink.catalog.schema;

import io.confluent.flink.catalog.validation.table.TableTransforms;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.flink.shaded.guava33.com.google.common.collect.Streams;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;

public class OSSSchemaAssembler extends AbstractSchemaAssembler {

    public static final OSSSchemaAssembler INSTANCE = new OSSSchemaAssembler();
    public static final TableTransforms.WatermarkDef DEFAULT_WATERMARK =
            TableTransforms.WatermarkDef.of("$rowtime", "`$rowtime`");

    /**
     * Virtual metadata column that reads the "timestamp" metadata key as a non-null
     * TIMESTAMP_LTZ(3); because it is virtual, it is read but not written.
     */
    public static final Schema.UnresolvedMetadataColumn DEFAULT_ROWTIME_COL = new Schema.UnresolvedMetadataColumn(
            "$rowtime",
            DataTypes.TIMESTAMP_WITH_LOCAL_TIME_ZONE(3).notNull(),
            "timestamp",
            true
    );

    @Override
    public Schema assemble(TableTransforms.SchemaParts schemaParts, List<Schema.UnresolvedColumn> nonPhysicalCols) {
        // A null or empty list falls back to one watermark on $rowtime whose expression is the
        // column itself; any definitions that are given are kept as they are.
        final List<TableTransforms.WatermarkDef> watermark =
             (schemaParts.watermarkDefs == null || schemaParts.watermarkDefs.isEmpty())
                 ? List.of(DEFAULT_WATERMARK) : schemaParts.watermarkDefs;

        schemaParts = TableTransforms.SchemaParts.of(
                schemaParts.physicalFields,
                schemaParts.bucketCount,
                schemaParts.bucketKeys,
                schemaParts.constraintName,
                schemaParts.primaryKeys,
                schemaParts.defaultValues,
                watermark
        );

        // $rowtime goes first, so the final order is physical columns, then $rowtime, then the
        // caller's columns; nonPhysicalCols must not be null.
        final List<Schema.UnresolvedColumn> allNonPhysicalCols = Streams
            .concat(Stream.of(DEFAULT_ROWTIME_COL), nonPhysicalCols.stream())
            .collect(Collectors.toList());

        return super.assemble(schemaParts, allNonPhysicalCols);
    }

}
