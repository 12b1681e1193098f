/*
 * Schema provider whose resources are released through close.
 */
package io.confluent.flink.catalog.schemaregistry;

import io.confluent.flink.catalog.validation.table.TableTransforms;

public interface CloseableSchemaProvider extends TableTransforms.SchemaProvider, AutoCloseable {
}
