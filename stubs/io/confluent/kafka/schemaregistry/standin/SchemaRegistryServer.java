/* Stand-in for a Schema Registry server: in memory, only the endpoints the client stand-ins use. */
package io.confluent.kafka.schemaregistry.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Registers, serves and deletes subject versions, not validating them. Errors are 404s. Avro
 * schemas have no "schemaType".
 */
public final class SchemaRegistryServer {

    /** Schema ids per subject, in version order. */
    private final Map<String, List<Integer>> subjects = new HashMap<>();
    /** {"schema", "schemaType", "references"} of each id, at index id - 1. */
    private final List<JSONObject> schemas = new ArrayList<>();

    /** Port 0 picks a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server =
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new SchemaRegistryServer()::handle);
        server.start();
        return server;
    }

    /** args[0] is the port. */
    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0])).getAddress().getPort();
        System.out.println("Schema Registry stand-in listening on http://localhost:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Object reply = reply(exchange);
        byte[] body = reply.toString().getBytes(UTF_8);
        boolean error = reply instanceof JSONObject && ((JSONObject) reply).has("error_code");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(error ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object reply(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // "", "subjects", subject[, "versions"[, version]] or "", "schemas", "ids", id
        String[] path = exchange.getRequestURI().getRawPath().split("/");
        if (path[1].equals("schemas")) {
            int id = Integer.parseInt(path[3]);
            return id > 0 && id <= schemas.size()
                    ? schemas.get(id - 1)
                    : error(40403, "Schema " + id + " not found.");
        }
        String subject = URLDecoder.decode(path[2], UTF_8);
        List<Integer> ids = subjects.computeIfAbsent(subject, s -> new ArrayList<>());
        // Any POST registers, with or without /versions; the real server treats a POST to
        // /subjects/{subject} as a lookup that answers 404 when the schema is absent.
        if (method.equals("POST")) {
            String request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            return new JSONObject().put("id", register(ids, new JSONObject(request)));
        }
        if (ids.isEmpty()) {
            return error(40401, "Subject '" + subject + "' not found.");
        }
        if (method.equals("DELETE")) {
            subjects.remove(subject);
            JSONArray versions = new JSONArray();
            for (int v = 1; v <= ids.size(); v++) {
                versions.put(v);
            }
            return versions;
        }
        int version = path[4].equals("latest") ? ids.size() : Integer.parseInt(path[4]);
        if (version < 1 || version > ids.size()) {
            return error(40402, "Version " + version + " not found.");
        }
        int id = ids.get(version - 1);
        return new JSONObject(schemas.get(id - 1), "schema", "schemaType", "references")
                .put("subject", subject)
                .put("version", version)
                .put("id", id);
    }

    /** Returns the subject's id for the same schema, type and references, or a new id. */
    private int register(List<Integer> ids, JSONObject request) {
        JSONObject schema = new JSONObject(request, "schema", "schemaType");
        schema.put("references", request.optJSONArray("references", new JSONArray()));
        // Only this subject's ids are searched, so one schema under two subjects gets two ids; the
        // real registry gives it the same id.
        for (int id : ids) {
            if (schemas.get(id - 1).similar(schema)) {
                return id;
            }
        }
        schemas.add(schema);
        ids.add(schemas.size());
        return schemas.size();
    }

    private static JSONObject error(int errorCode, String message) {
        return new JSONObject().put("error_code", errorCode).put("message", message);
    }
}
