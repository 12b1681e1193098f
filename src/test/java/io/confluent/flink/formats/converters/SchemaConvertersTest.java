/*
 * Feeds small Avro, JSON Schema and Protobuf definitions to the three converters and compares two
 * results: the Flink row type, printed with its descriptions, and the collected default values. It
 * also checks which top-level schemas get wrapped in a single-field row, and that unions,
 * recursive records and recursive messages are rejected with IllegalArgumentException.
 */
package io.confluent.flink.formats.converters;

import io.confluent.flink.formats.converters.avro.AvroToFlinkSchemaConverter;
import io.confluent.flink.formats.converters.json.JsonToFlinkSchemaConverter;
import io.confluent.flink.formats.converters.protobuf.ProtoToFlinkSchemaConverter;

import java.util.Collections;
import java.util.Map;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.TextFormat;
import org.apache.avro.Schema;
import org.everit.json.schema.loader.SchemaLoader;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchemaConvertersTest {

    private static Schema avro(String text) {
        // Single quotes are turned into double quotes so the literals need no escaping; none of
        // the texts contains an apostrophe.
        return new Schema.Parser().parse(text.replace('\'', '"'));
    }

    private static org.everit.json.schema.Schema json(String text) {
        // The org.json JSONObject accepts the single-quoted text as it is, so no quote replacement
        // is needed here.
        return SchemaLoader.builder().useDefaults(true).schemaJson(new JSONObject(text)).build().load().build();
    }

    private static FileDescriptor proto(String text) throws Exception {
        // Built with no dependencies, so every type a test names must be declared in the same
        // text.
        return FileDescriptor.buildFrom(TextFormat.parse(text, FileDescriptorProto.class), new FileDescriptor[0]);
    }

    /** The type with its descriptions, STRING abbreviated. */
    private static String type(LogicalTypeWithDefaults result) {
        // The serializable form spells STRING as VARCHAR(2147483647) and prints each description
        // as a quoted string after its type, as in 'a doc'.
        return result.logicalType.asSerializableString().replace("VARCHAR(2147483647)", "STRING");
    }

    @Test
    void avroRecord() {
        final LogicalTypeWithDefaults result = AvroToFlinkSchemaConverter.toFlinkSchemaWithDefaults(avro(
                "{'type':'record','name':'R','fields':[{'name':'s','type':'string','doc':'a doc'},"
                        + "{'name':'n','type':['null','int'],'default':null},{'name':'a','type':{'type':'array','items':'boolean'}},"
                        + "{'name':'t','type':{'type':'long','logicalType':'timestamp-millis'}},"
                        + "{'name':'e','type':{'type':'enum','name':'E','symbols':['A']}},{'name':'m','type':{'type':'map',"
                        + "'values':{'type':'record','name':'N','fields':[{'name':'f','type':'long'}]}}}]}"));
        // A plain string is NOT NULL, while ['null','int'] gives a nullable INT; timestamp-millis
        // maps to TIMESTAMP(3) WITH LOCAL TIME ZONE, enums map to STRING, and map keys map to
        // STRING NOT NULL.
        assertEquals("ROW<`s` STRING NOT NULL 'a doc', `n` INT, `a` ARRAY<BOOLEAN NOT NULL> NOT NULL,"
                + " `t` TIMESTAMP(3) WITH LOCAL TIME ZONE NOT NULL, `e` STRING NOT NULL,"
                + " `m` MAP<STRING NOT NULL, ROW<`f` BIGINT NOT NULL> NOT NULL> NOT NULL> NOT NULL", type(result));
        // The null default of n is kept as an entry with a null value, which is why singletonMap
        // is used: Map.of rejects null values.
        assertEquals(Collections.singletonMap("n", null), result.defaultValues);
    }

    @Test
    void jsonObject() {
        final LogicalTypeWithDefaults result = JsonToFlinkSchemaConverter.toFlinkSchemaWithDefaults(json(
                "{'type':'object','required':['s','m','a','e'],'properties':{"
                        + "'s':{'type':'string','description':'a doc','default':'x'},"
                        + "'n':{'oneOf':[{'type':'null'},{'type':'integer'}]},'a':{'type':'array','items':{'type':'integer'}},"
                        + "'e':{'type':'string','enum':['A']},'m':{'type':'object','additionalProperties':"
                        + "{'type':'object','properties':{'f':{'type':'number'}}}}}}"));
        // Fields come out as a, s, e, m, n, not in the written order; required ones are NOT NULL,
        // integer maps to BIGINT, number to DOUBLE, and the oneOf of null and integer to a
        // nullable BIGINT.
        assertEquals("ROW<`a` ARRAY<BIGINT NOT NULL> NOT NULL, `s` STRING NOT NULL 'a doc', `e` STRING NOT NULL,"
                + " `m` MAP<STRING NOT NULL, ROW<`f` DOUBLE> NOT NULL> NOT NULL, `n` BIGINT> NOT NULL", type(result));
        // Only s declares a default, so n and the other fields add no entry.
        assertEquals(Map.of("s", "x"), result.defaultValues);
    }

    @Test
    void protoMessage() throws Exception {
        final LogicalTypeWithDefaults result = ProtoToFlinkSchemaConverter.toFlinkSchemaWithDefaults(proto(
                "name:'t.proto' syntax:'proto3' message_type { name:'M' field { name:'i' number:1 type:TYPE_INT32 }"
                        + " field { name:'o' number:2 type:TYPE_UINT32 proto3_optional:true oneof_index:0 }"
                        + " field { name:'a' number:3 label:LABEL_REPEATED type:TYPE_STRING }"
                        + " field { name:'m' number:4 label:LABEL_REPEATED type_name:'.M.MEntry' }"
                        + " field { name:'e' number:5 type_name:'.E' } oneof_decl { name:'_o' }"
                        + " nested_type { name:'MEntry' options { map_entry:true } field { name:'key' number:1 type:TYPE_INT64 }"
                        + " field { name:'value' number:2 type_name:'.N' } } }"
                        + " message_type { name:'N' field { name:'b' number:1 type:TYPE_BOOL } }"
                        + " enum_type { name:'E' value { name:'A' number:0 } }"));
        // The proto3 optional uint32 field o becomes a nullable BIGINT, the map entry type becomes
        // a MAP whose message values are nullable, and the enum becomes STRING NOT NULL.
        assertEquals("ROW<`i` INT NOT NULL, `o` BIGINT, `a` ARRAY<STRING NOT NULL> NOT NULL,"
                + " `m` MAP<BIGINT NOT NULL, ROW<`b` BOOLEAN NOT NULL>> NOT NULL, `e` STRING NOT NULL> NOT NULL", type(result));
        // These proto3 fields give no defaults, so the map is empty and not null.
        assertEquals(Map.of(), result.defaultValues);
    }

    @Test
    void wrapsOnlyNonRecords() {
        // Records and objects map to rows directly; a bare string needs wrapping in a single-field
        // row.
        assertFalse(AvroToFlinkSchemaConverter.shouldWrapWithSingleField(avro("{'type':'record','name':'R','fields':[]}")));
        assertTrue(AvroToFlinkSchemaConverter.shouldWrapWithSingleField(avro("'string'")));
        assertFalse(JsonToFlinkSchemaConverter.shouldWrapWithSingleField(json("{'type':'object'}")));
        assertTrue(JsonToFlinkSchemaConverter.shouldWrapWithSingleField(json("{'type':'string'}")));
    }

    @Test
    void rejectsUnmappedConstructs() {
        assertThrows(IllegalArgumentException.class, () -> AvroToFlinkSchemaConverter.toFlinkSchemaWithDefaults(avro("['int','string']")));
        // L refers to itself through a nullable field, and that recursion is rejected.
        assertThrows(IllegalArgumentException.class, () -> AvroToFlinkSchemaConverter.toFlinkSchemaWithDefaults(
                avro("{'type':'record','name':'L','fields':[{'name':'l','type':['null','L']}]}")));
        // Message R holds a field of its own type and is rejected the same way.
        assertThrows(IllegalArgumentException.class, () -> ProtoToFlinkSchemaConverter.toFlinkSchemaWithDefaults(
                proto("name:'r.proto' message_type { name:'R' field { name:'r' number:1 type_name:'.R' } }")));
    }
}
