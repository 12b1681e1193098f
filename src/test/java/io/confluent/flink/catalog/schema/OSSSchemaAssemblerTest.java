/*
 * Checks how OSSSchemaAssembler turns schema parts plus extra computed columns into a Flink
 * Schema, by comparing the printed result. Only the primary key constraint name and the watermark
 * list change between tests; the fields, the key column id and the computed column id2 stay fixed.
 */
package io.confluent.flink.catalog.schema;

import io.confluent.flink.catalog.validation.table.TableTransforms;

import java.util.List;
import java.util.Map;

import org.apache.flink.table.api.Schema;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OSSSchemaAssemblerTest {

    private static final List<RowType.RowField> FIELDS = List.of(
            new RowType.RowField("id", new IntType(false), "the order id"),
            new RowType.RowField("name", VarCharType.STRING_TYPE));

    private static Schema assemble(String constraintName, List<TableTransforms.WatermarkDef> watermarks) {
        return OSSSchemaAssembler.INSTANCE.assemble(
                TableTransforms.SchemaParts.of(FIELDS, null, List.of(), constraintName, List.of("id"), Map.of(), watermarks),
                List.of(new Schema.UnresolvedComputedColumn("id2", new org.apache.flink.table.expressions.SqlCallExpression("id * 2"))));
    }

    @Test
    void addsRowtimeDefaultWatermarkAndNamedPrimaryKey() {
        // With null watermarks the assembler adds a `$rowtime` metadata column after the physical
        // fields and a watermark equal to `$rowtime` itself; the computed column comes after the
        // metadata column.
        assertEquals(
                "(\n"
                        + "  `id` INT NOT NULL COMMENT 'the order id',\n"
                        + "  `name` STRING,\n"
                        + "  `$rowtime` METADATA FROM 'timestamp' VIRTUAL,\n"
                        + "  `id2` AS [id * 2],\n"
                        + "  WATERMARK FOR `$rowtime` AS [`$rowtime`],\n"
                        + "  CONSTRAINT `pk` PRIMARY KEY (`id`) NOT ENFORCED\n"
                        + ")",
                assemble("pk", null).toString());
    }

    @Test
    void keepsGivenWatermarksAndSkipsKeyWithoutName() {
        final Schema schema = assemble(null, List.of(TableTransforms.WatermarkDef.of("$rowtime", "`$rowtime` - INTERVAL '1' SECOND")));
        assertEquals("[WATERMARK FOR `$rowtime` AS [`$rowtime` - INTERVAL '1' SECOND]]", schema.getWatermarkSpecs().toString());
        // The key column id is still passed, so a null constraint name on its own leaves the
        // schema without a primary key.
        assertEquals("Optional.empty", schema.getPrimaryKey().toString());
    }
}
