/*
 * Validates, patches and optionally uploads a JSON BOM file on the agent that holds it. invoke
 * runs the steps in a fixed order: a missing or tiny file fails first, then the JSON is rewritten
 * in place, then the file is streamed as a multipart POST with a Bearer token. The static patch
 * core works on a plain file and log stream, so it can be used without constructing a processor.
 * All failures surface as IOException, and the return value is 0 when the upload is skipped and
 * the HTTP status otherwise.
 */
package io.jenkins.plugins.accuknox.sbom;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jenkins.MasterToSlaveFileCallable;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs on the agent where the CLI executed: validates the produced BOM, patches
 * in the component name and the Product/asset lineage ({@code project_name},
 * {@code project_classifier}), and optionally uploads it to AccuKnox.
 */
final class BomProcessor extends MasterToSlaveFileCallable<Integer> {

    private static final long serialVersionUID = 1L;

    private final String componentName;
    private final String projectName;
    private final String projectClassifier;
    private final String endpoint;
    private final String label;
    private final String token;
    private final boolean skipUpload;
    private final TaskListener listener;

    BomProcessor(
            String componentName,
            String projectName,
            String projectClassifier,
            String endpoint,
            String label,
            String token,
            boolean skipUpload,
            TaskListener listener) {
        this.componentName = componentName;
        this.projectName = projectName;
        this.projectClassifier = projectClassifier;
        this.endpoint = endpoint;
        this.label = label;
        this.token = token;
        this.skipUpload = skipUpload;
        this.listener = listener;
    }

    @Override
    public Integer invoke(File bom, VirtualChannel channel) throws IOException {
        validate(bom);
        patch(bom);
        if (skipUpload) {
            listener.getLogger().println("[accuknox] Skip upload is on — BOM left at " + bom);
            return 0;
        }
        return upload(bom);
    }

    /** Fail on a missing or near-empty BOM. */
    private void validate(File bom) throws IOException {
        if (!bom.isFile()) {
            throw new IOException("knoxctl produced no BOM at " + bom);
        }
        long size = bom.length();
        // Any file under 50 bytes is rejected; for example, a 49-byte file fails here and is never
        // parsed or uploaded.
        if (size < 50) {
            throw new IOException("BOM at " + bom + " is only " + size + " bytes — the scan wrote no usable output");
        }
        listener.getLogger().println("[accuknox] BOM generated: " + bom + " (" + size + " bytes)");
    }

    /**
     * Rewrite the single-component name and stamp the Product/asset lineage
     * ({@code project_name} + {@code project_classifier}) into the document.
     */
    private void patch(File bom) throws IOException {
        patch(bom, componentName, projectName, projectClassifier, listener.getLogger());
    }

    /** Static core of {@link #patch(File)}; rewrites the file and returns the patched document. */
    static ObjectNode patch(File bom, String componentName, String projectName, String projectClassifier, PrintStream log)
            throws IOException {
        // Reads the whole file into a tree, edits it and writes it back, so the BOM must fit in
        // memory.
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(bom);
        if (!root.isObject()) {
            throw new IOException("BOM at " + bom + " is not a JSON object");
        }
        ObjectNode obj = (ObjectNode) root;

        JsonNode metadata = obj.get("metadata");
        // A missing or non-object metadata or component is skipped silently rather than treated as
        // an error.
        if (metadata instanceof ObjectNode) {
            JsonNode component = metadata.get("component");
            // A blank componentName leaves the tool's own component name untouched.
            if (component instanceof ObjectNode && StringUtils.isNotBlank(componentName)) {
                // path().asText("") yields an empty string when no name exists, so the log line
                // never prints null.
                String was = component.path("name").asText("");
                ((ObjectNode) component).put("name", componentName);
                log.println("[accuknox] BOM component name: '" + was + "' -> '" + componentName + "'");
            }
        }

        // Both lineage fields are written at the top level on every run and replace any values
        // already there.
        obj.put("project_name", projectName);
        obj.put("project_classifier", projectClassifier);
        log.println("[accuknox] BOM tagged project='" + projectName + "' classifier='" + projectClassifier + "'");

        // The file is overwritten in place with pretty-printing. The node returned is the same one
        // that was written.
        mapper.writerWithDefaultPrettyPrinter().writeValue(bom, obj);
        return obj;
    }

    /** Multipart POST to {@code /api/v1/artifact/?data_type=SBOM} with a Bearer token. */
    private int upload(File bom) throws IOException {
        // Only the label is URL-encoded; the endpoint is inserted as a bare host after a fixed
        // https scheme.
        String url = "https://" + endpoint + "/api/v1/artifact/?data_type=SBOM&save_to_s3=True&label_id="
                + URLEncoder.encode(label, "UTF-8");

        // The boundary is built from the file's length in hex plus the file name's hash; for a
        // 1234-byte file it starts "----accuknox4d2x".
        String boundary = "----accuknox" + Long.toHexString(bom.length()) + "x"
                + bom.getName().hashCode();
        byte[] head = ("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + bom.getName() + "\"\r\n"
                        + "Content-Type: application/json\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        listener.getLogger().println("[accuknox] Uploading BOM to " + endpoint);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // The body is streamed unbuffered with a declared length of head plus file plus tail, so
        // the file must not change size between length() here and the copy below.
        conn.setFixedLengthStreamingMode(head.length + bom.length() + tail.length);

        // Closing the stream before asking for the response code ends the request body.
        try (OutputStream out = conn.getOutputStream()) {
            out.write(head);
            Files.copy(bom.toPath(), out);
            out.write(tail);
        }

        int status = conn.getResponseCode();
        String body = readBody(conn, status);
        // Any non-2xx status becomes an IOException that carries the start of the response body.
        if (status < 200 || status >= 300) {
            throw new IOException("AccuKnox upload failed (HTTP " + status + "): " + body);
        }
        listener.getLogger().println("[accuknox] Upload OK (HTTP " + status + ") " + body);
        return status;
    }

    private static String readBody(HttpURLConnection conn, int status) {
        // Codes of 400 and above are read from the error stream and everything else from the
        // normal stream; either may be null, which yields an empty string.
        try (InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
            if (in == null) {
                return "";
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            // Long bodies are cut for logging; an 800-character response becomes its first 500
            // characters plus "...".
            return text.length() > 500 ? text.substring(0, 500) + "..." : text;
        } catch (IOException e) {
            // Read failures are turned into text so that reporting the HTTP status is never
            // replaced by a secondary exception.
            return "(could not read response: " + e.getMessage() + ")";
        }
    }
}
