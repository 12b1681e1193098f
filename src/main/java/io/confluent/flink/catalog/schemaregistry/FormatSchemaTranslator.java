/*
 * Maps a Schema Registry type string to the steps that turn a schema into Flink types: a parser
 * from SchemaMetadata to ParsedSchema, a converter to LogicalTypeWithDefaults, a check for
 * wrapping the result in a single-field row, and the Flink format identifier. Exactly three
 * instances exist, for AVRO, JSON and PROTOBUF. They are held in a static map, looked up by type
 * string, and shared.
 */
package io.confluent.flink.catalog.schemaregistry;

import io.confluent.flink.formats.converters.LogicalTypeWithDefaults;
import io.confluent.flink.formats.converters.avro.AvroToFlinkSchemaConverter;
import io.confluent.flink.formats.converters.json.JsonToFlinkSchemaConverter;
import io.confluent.flink.formats.converters.protobuf.ProtoToFlinkSchemaConverter;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.avro.AvroSchema;
import io.confluent.kafka.schemaregistry.client.SchemaMetadata;
import io.confluent.kafka.schemaregistry.json.JsonSchema;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class FormatSchemaTranslator {

    /**
     * Keys must equal the registry's type string exactly, so "avro" finds nothing. Each parser
     * builds its schema from the raw text with empty reference collections, so it suits only
     * schemas without references. The converters cast ParsedSchema to their own format's class, so
     * a schema of another format throws ClassCastException. Protobuf converts the file descriptor
     * of the schema's descriptor and never asks for wrapping.
     */
    private static final Map<String, FormatSchemaTranslator> SCHEMA_TRANSLATORS =
            Map.of(
                    "AVRO",
                    of(
                            "avro-registry",
                            (SchemaMetadata schemaMetadata) ->
                                    new AvroSchema(
                                            schemaMetadata.getSchema(),
                                            List.of(),
                                            Map.of(),
                                            schemaMetadata.getMetadata(),
                                            schemaMetadata.getRuleSet(),
                                            schemaMetadata.getVersion(),
                                            false),
                            (parsedSchema) ->
                                    AvroToFlinkSchemaConverter.toFlinkSchemaWithDefaults(
                                            ((AvroSchema) parsedSchema).rawSchema()),
                            (parsedSchema) ->
                                    AvroToFlinkSchemaConverter.shouldWrapWithSingleField(
                                            ((AvroSchema) parsedSchema).rawSchema())),
                    "JSON",
                    of(
                            "json-registry",
                            (SchemaMetadata schemaMetadata) ->
                                    new JsonSchema(
                                            schemaMetadata.getSchema(),
                                            List.of(),
                                            Map.of(),
                                            schemaMetadata.getMetadata(),
                                            schemaMetadata.getRuleSet(),
                                            schemaMetadata.getVersion()),
                            (parsedSchema) ->
                                    JsonToFlinkSchemaConverter.toFlinkSchemaWithDefaults(
                                            ((JsonSchema) parsedSchema).rawSchema()),
                            (parsedSchema) ->
                                    JsonToFlinkSchemaConverter.shouldWrapWithSingleField(
                                            ((JsonSchema) parsedSchema).rawSchema())),
                    "PROTOBUF",
                    of(
                            "proto-registry",
                            (SchemaMetadata schemaMetadata) ->
                                    new ProtobufSchema(
                                            schemaMetadata.getSchema(),
                                            List.of(),
                                            Map.of(),
                                            schemaMetadata.getMetadata(),
                                            schemaMetadata.getRuleSet(),
                                            schemaMetadata.getVersion(),
                                            null),
                            (parsedSchema) ->
                                    ProtoToFlinkSchemaConverter.toFlinkSchemaWithDefaults(
                                            ((ProtobufSchema) parsedSchema)
                                                    .toDescriptor()
                                                    .getFile()),
                            (parsedSchema) -> false));

    /**
     * The format name written into SchemaRegistryEntry; for example, "avro-registry" for AVRO.
     */
    private final String flinkFormatIdentifier;

    /**
     * Used only for schemas without references; DefaultSchemaRegistryManager fetches
     * already-parsed schemas otherwise.
     */
    private final Function<SchemaMetadata, ParsedSchema> toParsedSchema;

    /**
     * Its input must be the ParsedSchema subclass of this translator's format, because of the
     * casts in the map.
     */
    private final Function<ParsedSchema, LogicalTypeWithDefaults> toFlinkSchema;

    private final Function<ParsedSchema, Boolean> shouldWrapWithSingleFieldRowType;

    private FormatSchemaTranslator(
            String flinkFormatIdentifier,
            Function<SchemaMetadata, ParsedSchema> toParsedSchema,
            Function<ParsedSchema, LogicalTypeWithDefaults> toFlinkSchema,
            Function<ParsedSchema, Boolean> shouldWrapWithSingleFieldRowType) {
        this.flinkFormatIdentifier = flinkFormatIdentifier;
        this.toParsedSchema = toParsedSchema;
        this.toFlinkSchema = toFlinkSchema;
        this.shouldWrapWithSingleFieldRowType = shouldWrapWithSingleFieldRowType;
    }

    private static FormatSchemaTranslator of(
            String flinkFormatIdentifier,
            Function<SchemaMetadata, ParsedSchema> toParsedSchema,
            Function<ParsedSchema, LogicalTypeWithDefaults> toFlinkSchema,
            Function<ParsedSchema, Boolean> shouldWrapWithSingleFieldRowType) {
        return new FormatSchemaTranslator(flinkFormatIdentifier, toParsedSchema, toFlinkSchema, shouldWrapWithSingleFieldRowType);
    }

    /**
     * Returns null for any type not in the map, so callers must check;
     * DefaultSchemaRegistryManager throws in that case.
     */
    public static FormatSchemaTranslator getSchemaTranslator(String schemaType) {
        return SCHEMA_TRANSLATORS.getOrDefault(schemaType, null);
    }

    public String getFlinkFormatIdentifier() {
        return flinkFormatIdentifier;
    }

    /**
     * Parses the metadata's schema text with no references, keeping its metadata, rule set and
     * version.
     */
    public ParsedSchema toParsedSchema(SchemaMetadata schemaMetadata) {
        return toParsedSchema.apply(schemaMetadata);
    }

    public LogicalTypeWithDefaults toFlinkSchema(ParsedSchema parsedSchema) {
        return toFlinkSchema.apply(parsedSchema);
    }

    /**
     * True when the format's converter says the value must be wrapped in a one-field row; always
     * false for PROTOBUF.
     */
    public boolean shouldWrapWithSingleFieldRowType(ParsedSchema parsedSchema) {
        return shouldWrapWithSingleFieldRowType.apply(parsedSchema);
    }

}
