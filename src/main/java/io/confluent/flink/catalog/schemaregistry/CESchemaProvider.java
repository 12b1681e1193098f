/*
 * Handles schema discovery by looking up the latest registry entry for each requested subject,
 * grouped under the format option the subjects were requested for. It delegates every lookup to
 * the SchemaRegistryManager it is given and closes that manager on close.
 */
package io.confluent.flink.catalog.schemaregistry;

import io.confluent.flink.catalog.validation.table.TableTransforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.configuration.ConfigOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CESchemaProvider  implements CloseableSchemaProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CESchemaProvider.class);
    private final SchemaRegistryManager client;

    public CESchemaProvider(SchemaRegistryManager client) {
        this.client = client;
    }

    @Override
    public void close() throws Exception {
        client.close();
    }
    @Override
    public Map<ConfigOption<String>, List<TableTransforms.SchemaRegistryEntry>> fetchSchemas(
            Map<ConfigOption<String>, TableTransforms.SubjectsWithAssociationInfo> formatToSubjects,
            TableTransforms.SchemaProvider.ErrorHandling errorHandling)
            throws TableTransforms.DiscoveryException {
        try {
            // Every input key gets an entry, and a key whose subjects are all missing maps to an
            // empty list. The first registry failure aborts the whole call and is rethrown as
            // DiscoveryException, so no partial map is returned.
            final Map<ConfigOption<String>, List<TableTransforms.SchemaRegistryEntry>> schemas = new HashMap<>();
            for (Map.Entry<ConfigOption<String>, TableTransforms.SubjectsWithAssociationInfo> formatToSubject : formatToSubjects.entrySet()) {
                schemas.put(
                        formatToSubject.getKey(), fetchSubjects(formatToSubject.getValue().subjects));
            }
            // Logs both the request and the result at info level on every successful call.
            LOGGER.info("Requested schemas: {}. Found schemas: {}.", formatToSubjects, schemas);
            return schemas;
        } catch (SchemaRegistryException e) {
            throw new TableTransforms.DiscoveryException(e);
        }
    }

    private List<TableTransforms.SchemaRegistryEntry> fetchSubjects(List<String> subjectList)
            throws SchemaRegistryException {
        final List<TableTransforms.SchemaRegistryEntry> entries = new ArrayList<>();
        // Subjects are looked up one at a time in list order, with one registry round trip or more
        // per subject.
        for (String subject : subjectList) {
            // A subject with no schema yields an empty Optional and is skipped without error;
            // found entries keep the order of subjectList.
            client.getSchemaRegistryEntry(subject)
                    .ifPresent(
                            e -> {
                                LOGGER.debug(
                                        "Found schema on subject: {} with id: {}.", e.subject, e.id);
                                entries.add(e);
                            });
        }
        return entries;
    }
}
