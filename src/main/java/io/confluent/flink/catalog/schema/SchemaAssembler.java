/*
 * Contract for turning validated table schema parts plus extra non-physical columns into a Flink
 * Schema.
 */
package io.confluent.flink.catalog.schema;

import io.confluent.flink.catalog.validation.table.TableTransforms;

import java.util.List;

import org.apache.flink.table.api.Schema;

public interface SchemaAssembler {

    Schema assemble(TableTransforms.SchemaParts schemaParts,
                    List<Schema.UnresolvedColumn> nonPhysicalCols);

}
