/*
 * Holds the value types that pass schema data between the schema provider and table assembly, plus
 * the provider interface itself. SchemaParts gathers physical fields, bucketing, primary key,
 * defaults and watermarks for one table schema. SchemaRegistryEntry carries one subject's schema
 * with its converted Flink type and registry context. A provider takes subjects grouped by format
 * option and returns entries grouped by the same options. Every value type has a private
 * constructor and a static of factory, keeps its arguments as given and exposes them as final
 * public fields.
 */
package io.confluent.flink.catalog.validation.table;

import io.confluent.flink.formats.converters.LogicalTypeWithDefaults;

import java.util.List;
import java.util.Map;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.table.types.logical.RowType;

/** The parts a catalog derives a table from, and the provider of registry schemas. */
public final class TableTransforms {

    /**
     * Only a holder for nested types; it is never instantiated.
     */
    private TableTransforms() {}

    /** What a table's Flink schema is assembled from. */
    public static class SchemaParts {
        /**
         * Columns taken from the converted row type, in order.
         */
        public final List<RowType.RowField> physicalFields;
        /**
         * Nullable; the example passes null when no bucket count is set.
         */
        public final Integer bucketCount;
        public final List<String> bucketKeys;
        /**
         * Nullable; the example passes null when there is no named constraint.
         */
        public final String constraintName;
        public final List<String> primaryKeys;
        /**
         * Field name to default value, as in LogicalTypeWithDefaults; a key with a null value
         * means the default is null.
         */
        public final Map<String, Object> defaultValues;
        public final List<WatermarkDef> watermarkDefs;

        /**
         * Stores the arguments as given without copying, so the caller's lists and map are shared
         * with this instance.
         */
        private SchemaParts(
                List<RowType.RowField> physicalFields,
                Integer bucketCount,
                List<String> bucketKeys,
                String constraintName,
                List<String> primaryKeys,
                Map<String, Object> defaultValues,
                List<WatermarkDef> watermarkDefs) {
            this.physicalFields = physicalFields;
            this.bucketCount = bucketCount;
            this.bucketKeys = bucketKeys;
            this.constraintName = constraintName;
            this.primaryKeys = primaryKeys;
            this.defaultValues = defaultValues;
            this.watermarkDefs = watermarkDefs;
        }

        /**
         * Arguments are in the same order as the fields; nothing is checked or defaulted.
         */
        public static SchemaParts of(
                List<RowType.RowField> physicalFields,
                Integer bucketCount,
                List<String> bucketKeys,
                String constraintName,
                List<String> primaryKeys,
                Map<String, Object> defaultValues,
                List<WatermarkDef> watermarkDefs) {
            return new SchemaParts(
                    physicalFields,
                    bucketCount,
                    bucketKeys,
                    constraintName,
                    primaryKeys,
                    defaultValues,
                    watermarkDefs);
        }
    }

    /** A watermark on a rowtime column. */
    public static class WatermarkDef {
        /**
         * Name of the rowtime column the watermark applies to.
         */
        public final String attribute;
        /**
         * Expression text that defines the watermark for that column.
         */
        public final String watermarkExpression;

        /**
         * Kept private so the only way to build a watermark is through the of factory.
         */
        private WatermarkDef(String attribute, String watermarkExpression) {
            this.attribute = attribute;
            this.watermarkExpression = watermarkExpression;
        }

        public static WatermarkDef of(String attribute, String watermarkExpression) {
            return new WatermarkDef(attribute, watermarkExpression);
        }
    }

    /** The latest schema of a subject, with its Flink type. */
    public static class SchemaRegistryEntry {
        /**
         * The subject whose latest schema this entry holds.
         */
        public final String subject;
        /**
         * Registry id of that schema version.
         */
        public final int id;
        public final String format;
        /**
         * Converted Flink type with the top-level field defaults; for the example's record schema
         * it is a row, which the example casts to RowType.
         */
        public final LogicalTypeWithDefaults flinkSchema;
        /**
         * True means the type is not a row and needs a single-field row around it, in the sense of
         * the converters' shouldWrapWithSingleField.
         */
        public final boolean shouldWrapWithSingleFieldRowType;
        public final String schemaName;
        public final String schemaRegistryUrl;
        public final String catalogName;
        /**
         * Whether the schema refers to other schemas.
         */
        public final boolean hasReferences;

        /**
         * Assigns every argument unchanged; none is checked for null.
         */
        private SchemaRegistryEntry(
                String subject,
                int id,
                String format,
                LogicalTypeWithDefaults flinkSchema,
                boolean shouldWrapWithSingleFieldRowType,
                String schemaName,
                String schemaRegistryUrl,
                String catalogName,
                boolean hasReferences) {
            this.subject = subject;
            this.id = id;
            this.format = format;
            this.flinkSchema = flinkSchema;
            this.shouldWrapWithSingleFieldRowType = shouldWrapWithSingleFieldRowType;
            this.schemaName = schemaName;
            this.schemaRegistryUrl = schemaRegistryUrl;
            this.catalogName = catalogName;
            this.hasReferences = hasReferences;
        }

        /**
         * Parameter order matches the field order; callers must keep the booleans and strings in
         * their places, as nothing distinguishes them by type.
         */
        public static SchemaRegistryEntry of(
                String subject,
                int id,
                String format,
                LogicalTypeWithDefaults flinkSchema,
                boolean shouldWrapWithSingleFieldRowType,
                String schemaName,
                String schemaRegistryUrl,
                String catalogName,
                boolean hasReferences) {
            return new SchemaRegistryEntry(
                    subject,
                    id,
                    format,
                    flinkSchema,
                    shouldWrapWithSingleFieldRowType,
                    schemaName,
                    schemaRegistryUrl,
                    catalogName,
                    hasReferences);
        }

        @Override
        public String toString() {
            // Prints every field; flinkSchema appears through its own toString, with type and
            // defaults.
            return "SchemaRegistryEntry{"
                    + "subject='" + subject + '\''
                    + ", id=" + id
                    + ", format='" + format + '\''
                    + ", flinkSchema=" + flinkSchema
                    + ", shouldWrapWithSingleFieldRowType=" + shouldWrapWithSingleFieldRowType
                    + ", schemaName='" + schemaName + '\''
                    + ", schemaRegistryUrl='" + schemaRegistryUrl + '\''
                    + ", catalogName='" + catalogName + '\''
                    + ", hasReferences=" + hasReferences
                    + '}';
        }
    }

    /** The subjects to look up for one format option. */
    public static class SubjectsWithAssociationInfo {
        /**
         * Subject names to look up for one format option; the example mixes an existing and a
         * missing subject.
         */
        public final List<String> subjects;

        private SubjectsWithAssociationInfo(List<String> subjects) {
            this.subjects = subjects;
        }

        /**
         * Keeps the list as given, without copying.
         */
        public static SubjectsWithAssociationInfo of(List<String> subjects) {
            return new SubjectsWithAssociationInfo(subjects);
        }

        @Override
        public String toString() {
            return "SubjectsWithAssociationInfo{subjects=" + subjects + '}';
        }
    }

    /** Fetches the registry entries of the subjects given per format option. */
    public interface SchemaProvider {

        /** What a provider may do with a subject that fails. */
        enum ErrorHandling {
            /**
             * Stops the whole fetch when a subject fails.
             */
            FAIL,
            /**
             * Lets the fetch carry on past a failing subject.
             */
            IGNORE
        }

        /**
         * The result is keyed by the same format options as the input, so callers read it with the
         * option they put in; each list holds entries for that option's subjects.
         */
        Map<ConfigOption<String>, List<SchemaRegistryEntry>> fetchSchemas(
                Map<ConfigOption<String>, SubjectsWithAssociationInfo> formatToSubjects,
                ErrorHandling errorHandling)
                throws DiscoveryException;
    }

    /** Schemas could not be discovered; the cause tells why. */
    public static class DiscoveryException extends Exception {
        /**
         * Carries only a cause, so the message comes from it.
         */
        public DiscoveryException(Throwable cause) {
            super(cause);
        }
    }
}
