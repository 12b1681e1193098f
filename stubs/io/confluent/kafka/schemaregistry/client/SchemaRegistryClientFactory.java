/* Stand-in for the Schema Registry client's factory: only members this project calls. */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.SchemaProvider;

import java.util.List;
import java.util.Map;

public class SchemaRegistryClientFactory {

    /** A REST client for the first URL. cacheCapacity and httpHeaders are ignored. */
    public static SchemaRegistryClient newClient(
            List<String> baseUrls,
            int cacheCapacity,
            List<SchemaProvider> providers,
            Map<String, ?> configs,
            Map<String, String> httpHeaders) {
        return new RestSchemaRegistryClient(baseUrls.get(0), providers, configs);
    }
}
