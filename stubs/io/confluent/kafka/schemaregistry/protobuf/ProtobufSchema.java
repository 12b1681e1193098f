/* Stand-in for the Schema Registry client's ProtobufSchema: only members this project calls. */
package io.confluent.kafka.schemaregistry.protobuf;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.client.rest.entities.Metadata;
import io.confluent.kafka.schemaregistry.client.rest.entities.RuleSet;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.squareup.wire.schema.Location;
import com.squareup.wire.schema.internal.parser.ProtoFileElement;
import com.squareup.wire.schema.internal.parser.ProtoParser;
import io.apicurio.registry.utils.protobuf.schema.FileDescriptorUtils;

public class ProtobufSchema implements ParsedSchema {

    /** Well-known files such as google/protobuf/timestamp.proto, imported without references. */
    private static final Map<String, ProtoFileElement> BASE_FILES = new HashMap<>();

    static {
        for (FileDescriptor file : FileDescriptorUtils.baseDependencies()) {
            BASE_FILES.put(
                    file.getName(), FileDescriptorUtils.fileDescriptorToProtoFile(file.toProto()));
        }
    }

    private final String schemaString;
    private final List<SchemaReference> references;
    private final Map<String, String> resolvedReferences;

    /** metadata, ruleSet, version and name are ignored. */
    public ProtobufSchema(
            String schemaString,
            List<SchemaReference> references,
            Map<String, String> resolvedReferences,
            Metadata metadata,
            RuleSet ruleSet,
            Integer version,
            String name) {
        // The text is only stored; it is parsed on every toDescriptor or name call, while the
        // library's ProtobufSchema parses it in the constructor.
        this.schemaString = schemaString;
        this.references = references;
        this.resolvedReferences = resolvedReferences;
    }

    /** The first message. Imports resolve to the resolved references by name. */
    public Descriptor toDescriptor() {
        try {
            Map<String, ProtoFileElement> files = new HashMap<>(BASE_FILES);
            resolvedReferences.forEach((name, text) -> files.put(name, parse(name, text)));
            ProtoFileElement file = parse("schema.proto", schemaString);
            return FileDescriptorUtils.toDescriptor(
                    FileDescriptorUtils.firstMessage(file).getName(), file, files);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static ProtoFileElement parse(String name, String text) {
        return ProtoParser.Companion.parse(Location.get(name), text);
    }

    @Override
    public String schemaType() {
        return "PROTOBUF";
    }

    @Override
    public String name() {
        return toDescriptor().getFullName();
    }

    @Override
    public String canonicalString() {
        // Returns the text unchanged, whereas the library gives a form printed from the parsed
        // file.
        return schemaString;
    }

    @Override
    public List<SchemaReference> references() {
        return references;
    }
}
