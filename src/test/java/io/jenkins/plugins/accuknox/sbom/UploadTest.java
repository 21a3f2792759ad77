/*
 * Tests the upload path against AccuKnoxApi.java, started once per class as a separate java
 * process on a free port. That process accepts only good-token and stores uploads in the shared
 * uploads folder. Its self-signed certificate store becomes this JVM's trust store, so the step's
 * HTTPS call is accepted. Each test adds a secret-text credential and writes main.py for the SBOM
 * to scan.
 */
package io.jenkins.plugins.accuknox.sbom;

import static io.jenkins.plugins.accuknox.sbom.Builds.KNOXCTL;
import static io.jenkins.plugins.accuknox.sbom.Builds.RELEASE_BASE;
import static io.jenkins.plugins.accuknox.sbom.Builds.assertAborts;
import static io.jenkins.plugins.accuknox.sbom.Builds.json;
import static io.jenkins.plugins.accuknox.sbom.Builds.perform;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Uploads to the AccuKnox API stand-in, started on 127.0.0.1. */
class UploadTest {
    @TempDir
    static Path uploads;
    static Process api;
    static int port;

    @TempDir
    Path ws;
    @TempDir
    Path artifacts;

    @BeforeAll
    static void startApi() throws IOException {
        // A socket on port 0 finds a free port; it is closed again so the API process can bind
        // that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        api = new ProcessBuilder("java", "stubs/accuknox/AccuKnoxApi.java", String.valueOf(port), "good-token",
                uploads.toString()).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(api.getInputStream()));
        // Output and errors are merged and read until the ready line appears, so no test posts
        // before the API listens.
        for (String line = out.readLine(); !line.startsWith("AccuKnox API stand-in on"); line = out.readLine()) {
            // keytool's lines, until the stand-in listens
        }
        // Set only after the API has made localhost.p12 and before any test opens a connection.
        System.setProperty("javax.net.ssl.trustStore", uploads.resolve("localhost.p12").toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterAll
    static void stopApi() {
        api.destroy();
    }

    @AfterEach
    void emptyStore() {
        CredentialsProvider.STORE.clear();
    }

    private KnoxctlSbomStep uploadingStep(String token) throws IOException {
        CredentialsProvider.STORE.add(new StringCredentials("accuknox", token));
        Files.writeString(ws.resolve("main.py"), "print('hello')");
        KnoxctlSbomStep step = new KnoxctlSbomStep();
        step.setComponentName("shop-api");
        step.setProjectName("shop");
        // Host and port only, with no scheme; the upload succeeding against a TLS-only server
        // shows the step uses HTTPS.
        step.setEndpoint("127.0.0.1:" + port);
        step.setLabel("release");
        step.setCredentialsId("accuknox");
        step.setKnoxctlPath(KNOXCTL);
        return step;
    }

    @Test
    void sbomIsUploadedWithItsProject() throws Exception {
        String log = perform(uploadingStep("good-token"), ws, artifacts);

        assertTrue(log.contains("Upload OK (HTTP 200)"), log);
        // Uploads are stored by label and file name, so the release label and sbom-cyclonedx.json
        // fix the path; the stored BOM carries the project stamps and the component name.
        JsonNode stored = json(uploads.resolve("release/sbom-cyclonedx.json"));
        assertEquals("shop", stored.get("project_name").asText());
        assertEquals("application", stored.get("project_classifier").asText());
        assertEquals("shop-api", stored.at("/metadata/component/name").asText());
    }

    @Test
    void rejectedTokenFailsWithItsStatus() throws IOException {
        KnoxctlSbomStep step = uploadingStep("bad-token");
        // The API answers 401 to the wrong token, and the step fails with an IOException quoting
        // that status rather than an abort.
        IOException e = assertThrows(IOException.class, () -> perform(step, ws, artifacts));
        assertTrue(e.getMessage().contains("HTTP 401"), e.getMessage());
    }

    @Test
    void uploadSettingsAreCheckedBeforeKnoxctlIsInstalled() throws IOException {
        KnoxctlSbomStep step = uploadingStep("good-token");
        step.setKnoxctlPath(null);
        // With knoxctlPath cleared the step would need an install, and the release base points at
        // port 1. Each expected abort therefore shows that its setting is checked before any
        // download. The finally block clears the property for later tests.
        System.setProperty(RELEASE_BASE, "http://127.0.0.1:1");
        try {
            step.setProjectName(null);
            assertAborts(step, ws, artifacts, "projectName is required");
            step.setProjectName("shop");
            step.setEndpoint(" ");
            assertAborts(step, ws, artifacts, "endpoint and label are required");
            step.setEndpoint("127.0.0.1:" + port);
            step.setLabel(null);
            assertAborts(step, ws, artifacts, "endpoint and label are required");
            step.setLabel("release");
            step.setCredentialsId("missing");
            // The last check: a credentials id that is not in the store aborts before knoxctl is
            // installed.
            assertAborts(step, ws, artifacts, "No secret-text credential found for credentialsId='missing'");
        } finally {
            System.clearProperty(RELEASE_BASE);
        }
    }
}
