// Stand-in for the AccuKnox API, which can't be had here: takes BOM uploads (POST /api/v1/artifact/) over
// HTTPS on 127.0.0.1 and stores them. Needs only the JDK.
//   java stubs/accuknox/AccuKnoxApi.java PORT TOKEN FOLDER
// On its first start it makes FOLDER/localhost.p12 (password changeit) with keytool, a self-signed certificate
// for localhost and 127.0.0.1; a client trusts it with -Djavax.net.ssl.trustStore=FOLDER/localhost.p12
// -Djavax.net.ssl.trustStorePassword=changeit. An upload is stored as FOLDER/<label_id>/<file name>.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccuKnoxApi {
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String token = args[1];
        Path folder = Path.of(args[2]);
        Path keystore = folder.resolve("localhost.p12");
        Files.createDirectories(folder);
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/artifact/", exchange -> {
            try (exchange) {
                int status = 200;
                String body;
                if (!exchange.getRequestMethod().equals("POST")) {
                    status = 405;
                    body = json(Map.of("error", "POST only"));
                } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    body = json(Map.of("error", "invalid token"));
                } else {
                    try {
                        body = upload(exchange, folder);
                    } catch (IllegalArgumentException e) {
                        status = 400;
                        body = json(Map.of("error", e.getMessage()));
                    }
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        });
        server.start();
        System.out.println("AccuKnox API stand-in on https://127.0.0.1:" + port + ", storing uploads in " + folder);
    }

    static String upload(HttpExchange exchange, Path folder) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String label = query.getOrDefault("label_id", "");
        if (label.isBlank() || query.getOrDefault("data_type", "").isBlank()) {
            throw new IllegalArgumentException("label_id and data_type are required");
        }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || b < 0) {
            throw new IllegalArgumentException("multipart/form-data with a boundary is required");
        }
        // ISO-8859-1 keeps every byte as one char, so the file's bytes come back unchanged.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split("\r\n--" + type.substring(b + 9))) {
            int end = part.indexOf("\r\n\r\n");
            String headers = end < 0 ? "" : part.substring(0, end);
            int f = headers.indexOf("filename=\"");
            if (!headers.contains("name=\"file\"") || f < 0) {
                continue;
            }
            String name = Path.of(headers.substring(f + 10, headers.indexOf('"', f + 10))).getFileName().toString();
            String text = new String(part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Object document = new Parser(text).document();
            if (!(document instanceof Map<?, ?> bom)) {
                throw new IllegalArgumentException("the file is not a JSON object");
            }
            Path stored = folder.resolve(label).resolve(name);
            Files.createDirectories(stored.getParent());
            Files.writeString(stored, text);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("label_id", label);
            answer.put("project_name", bom.get("project_name"));
            answer.put("project_classifier", bom.get("project_classifier"));
            answer.put("components", bom.get("components") instanceof List<?> c ? c.size() : 0);
            return json(answer);
        }
        throw new IllegalArgumentException("no multipart part named file");
    }

    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder s = new StringBuilder("{");
            map.forEach((k, v) -> s.append(s.length() > 1 ? "," : "").append(json(k)).append(':').append(json(v)));
            return s.append('}').toString();
        }
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return '"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /** Reads JSON into maps, lists, strings and literals; anything that is not JSON is refused. */
    static final class Parser {
        static final Pattern LITERAL = Pattern.compile("true|false|null|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?");

        private final String s;
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object document() {
            Object value = value();
            if (space() < s.length()) {
                throw refused();
            }
            return value;
        }

        private Object value() {
            char c = space() < s.length() ? s.charAt(i) : ' ';
            if (c == '{' || c == '[') {
                i++;
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                char close = c == '{' ? '}' : ']';
                for (boolean first = true; space() < s.length() && s.charAt(i) != close; first = false) {
                    if (!first) {
                        expect(',');
                    }
                    if (c == '[') {
                        list.add(value());
                    } else {
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    }
                }
                expect(close);
                return c == '{' ? map : list;
            }
            if (c == '"') {
                return string();
            }
            Matcher m = LITERAL.matcher(s).region(i, s.length());
            if (!m.lookingAt()) {
                throw refused();
            }
            i = m.end();
            return m.group().equals("null") ? null : m.group();
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\' && i < s.length()) {
                    char e = s.charAt(i++);
                    c = e == 'u' ? (char) Integer.parseInt(s.substring(i, Math.min(i += 4, s.length())), 16)
                            : "\"\\/\b\f\n\r\t".charAt(Math.max(0, "\"\\/bfnrt".indexOf(e)));
                }
                b.append(c);
            }
            expect('"');
            return b.toString();
        }

        private int space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            return i;
        }

        private void expect(char c) {
            if (space() == s.length() || s.charAt(i++) != c) {
                throw refused();
            }
        }

        private IllegalArgumentException refused() {
            return new IllegalArgumentException("the file is not JSON (offset " + i + ")");
        }
    }
}
