/* Stand-in for the Schema Registry client's REST client: only members this project calls. */
package io.confluent.kafka.schemaregistry.client;

import io.confluent.kafka.schemaregistry.ParsedSchema;
import io.confluent.kafka.schemaregistry.SchemaProvider;
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference;
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * JSON over HttpURLConnection, so connection failures surface as the JDK throws them.
 */
class RestSchemaRegistryClient implements SchemaRegistryClient {

    private final String baseUrl;
    private final Map<String, SchemaProvider> providers = new HashMap<>();
    private final int connectTimeoutMs;

    RestSchemaRegistryClient(
            String baseUrl,
            List<SchemaProvider> providers,
            Map<String, ?> configs) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        providers.forEach(p -> this.providers.put(p.schemaType(), p));
        Object timeout = configs.get("http.connect.timeout.ms");
        // Without the setting the connect timeout is 0, which HttpURLConnection treats as no
        // limit, whereas the library's client defaults to 60000 ms.
        this.connectTimeoutMs = timeout == null ? 0 : Integer.parseInt(timeout.toString());
    }

    @Override
    public SchemaMetadata getLatestSchemaMetadata(String subject)
            throws IOException, RestClientException {
        return getVersion(subject, "latest");
    }

    private SchemaMetadata getVersion(String subject, Object version)
            throws IOException, RestClientException {
        JSONObject o = (JSONObject) call("GET", path(subject) + "/versions/" + version, null);
        return new SchemaMetadata(
                o.getInt("id"),
                o.getInt("version"),
                o.optString("schemaType", null),
                o.getString("schema"),
                references(o));
    }

    /** Fetches the referenced schemas, then parses with the provider of the schema's type. */
    @Override
    public ParsedSchema getSchemaBySubjectAndId(String subject, int id)
            throws IOException, RestClientException {
        // Every call goes to the server and nothing is cached, unlike the library's
        // CachedSchemaRegistryClient.
        String path = "/schemas/ids/" + id + "?subject=" + encode(subject);
        JSONObject o = (JSONObject) call("GET", path, null);
        List<SchemaReference> references = references(o);
        Map<String, String> resolved = new LinkedHashMap<>();
        resolve(references, resolved);
        return providers
                .get(o.optString("schemaType", "AVRO"))
                .parseSchema(o.getString("schema"), references, resolved);
    }

    /** Puts each referenced schema text after the texts it references. */
    private void resolve(List<SchemaReference> references, Map<String, String> resolved)
            throws IOException, RestClientException {
        for (SchemaReference r : references) {
            if (!resolved.containsKey(r.getName())) {
                SchemaMetadata m = getVersion(r.getSubject(), r.getVersion());
                resolve(m.getReferences(), resolved);
                resolved.put(r.getName(), m.getSchema());
            }
        }
    }

    @Override
    public int register(String subject, ParsedSchema schema)
            throws IOException, RestClientException {
        // Each reference becomes {"name", "subject", "version"} through its getters.
        JSONObject body =
                new JSONObject()
                        .put("schema", schema.canonicalString())
                        .put("references", new JSONArray(schema.references()));
        if (!schema.schemaType().equals("AVRO")) {
            body.put("schemaType", schema.schemaType());
        }
        return ((JSONObject) call("POST", path(subject) + "/versions", body)).getInt("id");
    }

    @Override
    public List<Integer> deleteSubject(String subject) throws IOException, RestClientException {
        List<Integer> versions = new ArrayList<>();
        for (Object v : (JSONArray) call("DELETE", path(subject), null)) {
            versions.add((Integer) v);
        }
        return versions;
    }

    @Override
    public void close() {
    }

    private static List<SchemaReference> references(JSONObject o) {
        List<SchemaReference> references = new ArrayList<>();
        JSONArray a = o.optJSONArray("references", new JSONArray());
        for (int i = 0; i < a.length(); i++) {
            JSONObject r = a.getJSONObject(i);
            references.add(
                    new SchemaReference(
                            r.getString("name"), r.getString("subject"), r.getInt("version")));
        }
        return references;
    }

    private static String path(String subject) {
        return "/subjects/" + encode(subject);
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, UTF_8).replace("+", "%20");
    }

    /** Returns the parsed reply, or throws RestClientException for a status of 400 or more. */
    private Object call(String method, String path, JSONObject body)
            throws IOException, RestClientException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        c.setRequestMethod(method);
        // Only a connect timeout is set, so reads wait without limit, unlike the library, which
        // also applies a read timeout.
        c.setConnectTimeout(connectTimeoutMs);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(UTF_8));
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : new String(in.readAllBytes(), UTF_8);
        if (status < 400) {
            return new JSONTokener(text).nextValue();
        }
        JSONObject error = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        throw new RestClientException(
                error.optString("message", text), status, error.optInt("error_code", status));
    }
}
