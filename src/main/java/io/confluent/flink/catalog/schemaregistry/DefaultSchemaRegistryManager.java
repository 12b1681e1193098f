/*
 * Wraps a Schema Registry client to fetch a subject's latest schema and convert it to Flink types,
 * to register schemas, and to delete subjects. Each remote call runs through
 * ExecutorUtil.retryWithBackoff with ON_SR_RETRYABLE. Lookups and registration go through
 * callSchemaRegistry, which maps REST and connection failures to SchemaRegistryException and turns
 * 404 into null. getSchemaRegistryEntry chains getLatestSchemaMetadata, then a
 * FormatSchemaTranslator chosen by schema type, then, for schemas with references, a second fetch
 * of the parsed schema.
 */
package io.confluent.flink.catalog.schemaregistry;

import io.confluent.flink.catalog.exceptions.OperationType;
import io.confluent.flink.catalog.util.ExecutorUtil;
import io.confluent.flink.catalog.utils.Utils;
import io.confluent.flink.catalog.validation.table.TableTransforms;
import io.confluent.flink.formats.converters.LogicalTypeWithDefaults;
import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider;
import io.confluent.kafka.schemaregistry.client.SchemaMetadata;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient;
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClientFactory;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider;
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider;

import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.table.api.ValidationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSchemaRegistryManager implements SchemaRegistryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSchemaRegistryManager.class);
    /**
     * Lets the client parse the Avro, JSON Schema and Protobuf schemas it receives.
     */
    private static final List<SchemaProvider> DEFAULT_SCHEMA_PROVIDERS =
            List.of(
                    new AvroSchemaProvider(), new JsonSchemaProvider(), new ProtobufSchemaProvider());
    /**
     * Copied first and then overlaid with the caller's properties, so callers can override them;
     * for example, passing http.connect.timeout.ms=5000 replaces 15000.
     */
    private static final Map<String, String> DEFAULT_CONFIGS =
            Map.of("http.connect.timeout.ms", "15000");
    /**
     * Passed to the client factory as its cache capacity.
     */
    private static final int DEFAULT_CACHE_CAPACITY = 100;

    /**
     * Captures the operation name from a 403 message; the whole message must match, as
     * getDeniedOperation shows.
     */
    private static final Pattern DENIED_OPERATION_STRING_PATTERN =
            Pattern.compile("User is denied operation (.*) on .*");
    /**
     * These statuses stop retries at once. For example, a 404 fails on the first attempt and
     * callSchemaRegistry maps it to null, while a 500 or 503 is retried.
     */
    private static final Set<Integer> NON_RETRYABLE_HTTP_STATUS =
            Set.of(401, 403, 409, 422, 404);
    /**
     * Retries only ConnectException and REST errors whose status is outside
     * NON_RETRYABLE_HTTP_STATUS; UnknownHostException and MalformedURLException are not
     * ConnectException, so they fail without a retry.
     */
    private static final Predicate<Throwable> ON_SR_RETRYABLE =
            e ->
                    e instanceof ConnectException
                            || (e instanceof RestClientException
                            && !NON_RETRYABLE_HTTP_STATUS.contains(
                            ((RestClientException) e).getStatus()));

    private final String catalogName;
    private final SchemaRegistryClient client;

    /**
     * Not null-checked, and copied into every SchemaRegistryEntry this manager produces.
     */
    private final String schemaRegistryUrl;

    @VisibleForTesting
    protected DefaultSchemaRegistryManager(
            String catalogName, SchemaRegistryClient client, String schemaRegistryUrl) {
        // catalogName is used in error messages and logs, so it must be present.
        this.catalogName = Objects.requireNonNull(catalogName, "catalogName");
        this.client = Objects.requireNonNull(client, "client");
        this.schemaRegistryUrl = schemaRegistryUrl;
    }

    public static DefaultSchemaRegistryManager create(
            String catalogName, String srUrl, Map<String, String> properties) {
        // The host address is resolved only for this log line.
        LOGGER.info(
                "Initializing SR client to access SR URL = '{}', address: {}",
                srUrl,
                Utils.resolveHostAddress(srUrl));
        Map<String, String> allProperties = new HashMap<>(DEFAULT_CONFIGS);
        allProperties.putAll(properties);
        // for schema-provider defaults, see
        // SchemaRegistryClientFactory.newClient()
        final SchemaRegistryClient srClient =
                SchemaRegistryClientFactory.newClient(
                        List.of(srUrl),
                        DEFAULT_CACHE_CAPACITY,
                        DEFAULT_SCHEMA_PROVIDERS,
                        allProperties,
                        Map.of());
        return new DefaultSchemaRegistryManager(catalogName, srClient, srUrl);
    }

    @Override
    public Optional<TableTransforms.SchemaRegistryEntry> getSchemaRegistryEntry(String subjectName)
            throws SchemaRegistryException {
        LOGGER.info("Fetching schema with subject '{}'", subjectName);
        // Empty only when the registry answered 404 for the subject; every other failure throws
        // from callSchemaRegistry.
        final Optional<SchemaMetadata> schemaMetadataOpt = getLatestSchemaMetadata(subjectName);
        if (schemaMetadataOpt.isEmpty()) {
            LOGGER.info("SR subject '{}' not found.", subjectName);
            return Optional.empty();
        }
        final SchemaMetadata schemaMetadata = schemaMetadataOpt.get();
        return toSchemaRegistryEntry(subjectName, schemaMetadata);
    }

    private Optional<TableTransforms.SchemaRegistryEntry> toSchemaRegistryEntry(
            String subjectName, SchemaMetadata schemaMetadata) throws SchemaRegistryException {
        final String schemaType = schemaMetadata.getSchemaType();
        final int schemaId = schemaMetadata.getId();

        // The translator is chosen by the registry's type string; for example, "AVRO" picks the
        // avro-registry translator. An unknown type fails the lookup with an exception instead of
        // returning empty.
        final FormatSchemaTranslator schemaTranslator =
                FormatSchemaTranslator.getSchemaTranslator(schemaType);
        if (schemaTranslator == null) {
            throw new SchemaRegistryException(
                    String.format(
                            "Could not map Schema Registry schema to Flink types for subject '%s': Unsupported schema type '%s'",
                            subjectName, schemaType));
        }

        final ParsedSchema parsedSchema;
        // A schema without references is parsed locally from the metadata text. The translator's
        // parser passes no references, so a schema that imports others is instead fetched from the
        // registry, already parsed, by subject and id.
        if (schemaMetadata.getReferences().isEmpty()) {
            parsedSchema = schemaTranslator.toParsedSchema(schemaMetadata);
        } else {
            final Optional<ParsedSchema> schemaFromRegistry =
                    getParsedSchemaFromRegistry(subjectName, schemaId);
            if (schemaFromRegistry.isEmpty()) {
                LOGGER.info(
                        "Schema not found in Schema Registry for subject '{}' and schemaId: {}.",
                        subjectName,
                        schemaId);
                // A 404 on this second fetch is treated like a missing subject and yields empty.
                return Optional.empty();
            }
            parsedSchema = schemaFromRegistry.get();
        }

        final LogicalTypeWithDefaults flinkSchema;
        final boolean shouldWrapWithSingleFieldRowType;
        // Only IllegalArgumentException and ValidationException raised during conversion are
        // wrapped with the subject name; any other runtime exception propagates unchanged.
        try {
            flinkSchema = schemaTranslator.toFlinkSchema(parsedSchema);
            shouldWrapWithSingleFieldRowType =
                    schemaTranslator.shouldWrapWithSingleFieldRowType(parsedSchema);
        } catch (IllegalArgumentException | ValidationException e) {
            LOGGER.error("Failed to map Schema Registry schema to Flink types", e);
            // Only the cause's message is kept; the cause itself is not attached.
            throw new SchemaRegistryException(
                    String.format(
                            "Could not map Schema Registry schema to Flink types for subject '%s': %s",
                            subjectName, e.getMessage()));
        }

        LOGGER.info(
                "Schema of type '{}' and id '{}' found for subject '{}'.",
                schemaType,
                schemaId,
                subjectName);

        // The last flag records whether the schema had references, matching the branch taken
        // above.
        return Optional.of(
                TableTransforms.SchemaRegistryEntry.of(
                        subjectName,
                        schemaId,
                        schemaTranslator.getFlinkFormatIdentifier(),
                        flinkSchema,
                        shouldWrapWithSingleFieldRowType,
                        parsedSchema.name(),
                        schemaRegistryUrl,
                        catalogName,
                        !schemaMetadata.getReferences().isEmpty()));
    }

    /**
     * Returns empty on 404, otherwise the client's parsed schema for that subject and id.
     */
    private Optional<ParsedSchema> getParsedSchemaFromRegistry(String subjectName, int schemaId)
            throws SchemaRegistryException {
        final String operationDescription =
                String.format(
                        "retrieve parsed schema from Schema Registry for subject '%s' with id '%d'",
                        subjectName, schemaId);

        return Optional.ofNullable(
                callSchemaRegistry(
                        () -> client.getSchemaBySubjectAndId(subjectName, schemaId),
                        subjectName,
                        operationDescription));
    }

    @Override
    public int registerSchema(String subject, ParsedSchema schema) throws SchemaRegistryException {
        final String operationDescription =
                String.format("register schema for subject '%s'", subject);
        // Null only when callSchemaRegistry saw a 404; registration must produce an id, so that
        // case becomes an error here.
        final Integer schemaId =
                callSchemaRegistry(
                        () -> client.register(subject, schema), subject, operationDescription);
        if (schemaId == null) {
            throw new SchemaRegistryException(
                    String.format(
                            "Failed to register schema for subject '%s': no id returned", subject));
        } else {
            LOGGER.info("Registered schema for subject '{}' with id '{}'.", subject, schemaId);
            return schemaId;
        }
    }

    @Override
    public void deleteSubject(String subject) throws SchemaRegistryException {
        // Calls retryWithBackoff directly rather than callSchemaRegistry. As a result, 404 counts
        // as success, and connection failures land in the Throwable branch as a plain
        // SchemaRegistryException rather than a SchemaRegistryConnectionException.
        try {
            LOGGER.info("Calling Schema Registry to delete subject '{}'.", subject);
            ExecutorUtil.retryWithBackoff(() -> client.deleteSubject(subject), ON_SR_RETRYABLE);
            LOGGER.info("Deleted subject '{}'.", subject);
        } catch (RestClientException e) {
            // 404 is non-retryable, so a missing subject shows up on the first attempt and the
            // deletion is treated as done; deleting the same subject twice succeeds.
            if (e.getStatus() == 404) {
                LOGGER.info("Subject '{}' not found, skipping deletion.", subject);
            } else {
                // For other statuses, only the message is kept and the RestClientException is not
                // attached as a cause.
                throw new SchemaRegistryException(
                        String.format("Could not delete subject '%s': %s", subject, e.getMessage()));
            }
        } catch (Throwable e) {
            throw new SchemaRegistryException(
                    String.format("Failed during delete subject '%s'", subject), e);
        }
    }

    /**
     * Empty on 404, which getSchemaRegistryEntry reports as a missing subject.
     */
    private Optional<SchemaMetadata> getLatestSchemaMetadata(String subjectName)
            throws SchemaRegistryException {
        final String operationDescription =
                String.format("retrieve schema from Schema Registry subject '%s'", subjectName);
        return Optional.ofNullable(
                callSchemaRegistry(
                        () -> client.getLatestSchemaMetadata(subjectName),
                        subjectName,
                        operationDescription));
    }

    /**
     * Returns the callable's result, or null when the registry answers 404, and throws for every
     * other failure. The catch blocks run once retryWithBackoff throws, for example on a
     * non-retryable status.
     */
    @Nullable
    private <T> T callSchemaRegistry(
            Callable<T> callable, String subjectName, String operationDescription)
            throws SchemaRegistryException {
        try {
            LOGGER.info(
                    "Calling Schema Registry to {} for subject '{}'.",
                    operationDescription,
                    subjectName);
            return ExecutorUtil.retryWithBackoff(callable, ON_SR_RETRYABLE);
        } catch (RestClientException e) {
            // 401 names the catalog, 403 names the denied operation and the subject, and any other
            // status repeats the operation description along with the server's message.
            switch (e.getStatus()) {
                case 401:
                    LOGGER.info(
                            "Unauthorized access during {}. lsrcId: {}",
                            operationDescription,
                            catalogName,
                            e);
                    throw new SchemaRegistryException(
                            String.format(
                                    "Permission denied to access the Schema Registry for catalog '%s'",
                                    catalogName));
                case 403:
                    LOGGER.info(
                            "Access denied during {}. Denied operation: {}",
                            operationDescription,
                            getDeniedOperation(e.getMessage()),
                            e);
                    throw new SchemaRegistryException(
                            String.format(
                                    "Permission denied to %s on Schema Registry subject '%s'",
                                    getDeniedOperation(e.getMessage()).name(), subjectName));
                // The only path that returns null; callers wrap the result in Optional or reject
                // it, as registerSchema does.
                case 404:
                    LOGGER.info("Schema not found during {}.", operationDescription);
                    return null;
                default:
                    LOGGER.error(
                            "Failed during {}. lsrcId: {}", operationDescription, catalogName, e);
                    throw new SchemaRegistryException(
                            String.format(
                                    "Could not %s: %s", operationDescription, e.getMessage()));
            }
        } catch (ConnectException | MalformedURLException | UnknownHostException e) {
            // Network-level failures become SchemaRegistryConnectionException, a subclass, so
            // callers can tell an unreachable registry apart from other errors while a catch of
            // the base type still covers both.
            LOGGER.error(
                    "Could not connect to Schema Registry. Please check the connection settings for catalog '{}'.",
                    catalogName,
                    e);
            throw new SchemaRegistryConnectionException(
                    String.format(
                            "Could not connect to Schema Registry. Please check the connection settings for catalog '%s'.",
                            catalogName),
                    e);
        } catch (Throwable e) {
            // Everything else, including other IOExceptions and runtime errors, is wrapped with
            // the operation description and the original cause.
            throw new SchemaRegistryException(
                    String.format("Failed during %s", operationDescription), e);
        }
    }

    /**
     * For a message such as "User is denied operation Read on subject orders", group 1 is "Read",
     * which is passed to OperationType.fromString. A message that does not match from start to end
     * yields UNKNOWN.
     */
    private static OperationType getDeniedOperation(String errorMessage) {
        Matcher matcher = DENIED_OPERATION_STRING_PATTERN.matcher(errorMessage);
        if (matcher.matches()) {
            return OperationType.fromString(matcher.group(1));
        }
        return OperationType.UNKNOWN;
    }

    @Override
    public void close() throws IOException {
        // Closes the Schema Registry client that this manager created or was given.
        client.close();
    }
}
