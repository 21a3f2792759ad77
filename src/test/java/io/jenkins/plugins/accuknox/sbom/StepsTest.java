/*
 * Runs the three BOM steps end to end with the knoxctl at KNOXCTL and checks the JSON they
 * archive. Every test skips the upload, so no server is needed. Before each test, app/Crypto.java
 * is written with an AES cipher call, which gives the SBOM a file component and the CBOM an
 * algorithm to find. The last test calls BomProcessor directly to check how a BOM file's size and
 * shape are checked.
 */
package io.jenkins.plugins.accuknox.sbom;

import static io.jenkins.plugins.accuknox.sbom.Builds.KNOXCTL;
import static io.jenkins.plugins.accuknox.sbom.Builds.assertAborts;
import static io.jenkins.plugins.accuknox.sbom.Builds.json;
import static io.jenkins.plugins.accuknox.sbom.Builds.perform;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;
import com.fasterxml.jackson.databind.JsonNode;

import hudson.AbortException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StepsTest {
    @TempDir
    Path ws;
    @TempDir
    Path artifacts;

    @BeforeEach
    void app() throws IOException {
        Files.createDirectories(ws.resolve("app"));
        Files.writeString(ws.resolve("app/Crypto.java"), "Cipher.getInstance(\"AES/GCM/NoPadding\");");
    }

    @AfterEach
    void emptyStore() {
        CredentialsProvider.STORE.clear();
    }

    @Test
    void sbomOfFolderIsStampedArchivedAndCleanedUp() throws Exception {
        KnoxctlSbomStep step = new KnoxctlSbomStep();
        step.setPath("app");
        step.setProjectName("shop");
        step.setSkipUpload(true);
        step.setKnoxctlPath(KNOXCTL);
        String log = perform(step, ws, artifacts);

        // The logged command passes the path relative to the workspace and asks for output through
        // -o cyclonedx-json=.
        assertTrue(log.contains("$ " + KNOXCTL + " pkgscan scan app -o cyclonedx-json="), log);
        JsonNode bom = json(artifacts.resolve("accuknox-sbom.json"));
        // With no component name set, the scanned folder app names the component, and the
        // classifier defaults to application.
        assertEquals("app", bom.at("/metadata/component/name").asText());
        assertEquals("shop", bom.get("project_name").asText());
        assertEquals("application", bom.get("project_classifier").asText());
        assertEquals("Crypto.java", bom.at("/components/0/name").asText());
        // The component hash is expected as 64 hex characters, that is, a 256-bit digest.
        assertEquals(64, bom.at("/components/0/hashes/0/content").asText().length());
        // Afterwards the workspace holds only app, so with no outputFile set the BOM written there
        // is removed once it has been archived.
        assertEquals(List.of("app"), Arrays.asList(ws.toFile().list()));
    }

    @Test
    void cbomOfFolderKeepsItsOutputFile() throws Exception {
        KnoxctlCbomStep step = new KnoxctlCbomStep();
        step.setPath("app");
        step.setComponentName("payments");
        step.setProjectClassifier("library");
        step.setOutputFile("reports/cbom.json");
        step.setSkipUpload(true);
        step.setKnoxctlPath(KNOXCTL);
        perform(step, ws, artifacts);

        // With outputFile set, the workspace copy stays and equals the archived
        // accuknox-cbom.json; componentName and the library classifier replace the defaults.
        JsonNode bom = json(ws.resolve("reports/cbom.json"));
        assertEquals(bom, json(artifacts.resolve("accuknox-cbom.json")));
        assertEquals("payments", bom.at("/metadata/component/name").asText());
        assertEquals("library", bom.get("project_classifier").asText());
        // The AES cipher in Crypto.java is expected as the first component, with the file as its
        // occurrence location.
        assertEquals("AES", bom.at("/components/0/name").asText());
        assertEquals("Crypto.java", bom.at("/components/0/evidence/occurrences/0/location").asText());
    }

    @Test
    void aibomOfModel() throws Exception {
        KnoxctlAibomStep step = new KnoxctlAibomStep();
        step.setModel("meta-llama/Llama-2-7b");
        step.setSkipUpload(true);
        step.setKnoxctlPath(KNOXCTL);
        perform(step, ws, artifacts);

        JsonNode bom = json(artifacts.resolve("accuknox-aibom.json"));
        // No source is set, so the default applies; the model becomes the component, typed
        // machine-learning-model.
        assertEquals("machine-learning-model", bom.at("/metadata/component/type").asText());
        assertEquals("meta-llama/Llama-2-7b", bom.at("/metadata/component/name").asText());
        assertEquals("application", bom.get("project_classifier").asText());
    }

    @Test
    void knoxctlFailureAbortsTheBuild() {
        KnoxctlSbomStep step = new KnoxctlSbomStep();
        // A path that does not exist makes knoxctl exit with code 1, and the step turns that into
        // an AbortException quoting the code.
        step.setPath("./missing");
        step.setSkipUpload(true);
        step.setKnoxctlPath(KNOXCTL);
        AbortException e = assertThrows(AbortException.class, () -> perform(step, ws, artifacts));
        assertTrue(e.getMessage().contains("knoxctl exited with code 1"), e.getMessage());
    }

    @Test
    void aibomInputsAreCheckedBeforeKnoxctlRuns() {
        KnoxctlAibomStep step = new KnoxctlAibomStep();
        step.setSkipUpload(true);
        // The knoxctl path names a missing file, so every abort must come from input checks made
        // before knoxctl runs. Each setter clears one error and reveals the next: model, then
        // awsRegion for bedrock, then awsCredentialsId.
        step.setKnoxctlPath(new File(ws.toFile(), "no-knoxctl").getPath());
        assertAborts(step, ws, artifacts, "model is required");
        step.setSource("bedrock");
        assertAborts(step, ws, artifacts, "awsRegion is required");
        step.setAwsRegion("us-east-1");
        assertAborts(step, ws, artifacts, "awsCredentialsId is required");
    }

    @Test
    void awsSecretStaysOutOfTheLog() throws Exception {
        // The username/password credential carries the access key id as the user and the secret
        // key as the password.
        CredentialsProvider.STORE.add(new StandardUsernamePasswordCredentials("aws", "AKIAEXAMPLE", "s3cr3t-key"));
        KnoxctlAibomStep step = new KnoxctlAibomStep();
        step.setSource("bedrock");
        step.setAwsRegion("eu-west-1");
        step.setAwsCredentialsId("aws");
        step.setSkipUpload(true);
        step.setKnoxctlPath(KNOXCTL);
        String log = perform(step, ws, artifacts);

        // The key id shows in the logged command while the secret is masked as ********. With
        // bedrock and no model, the component is named from the source and region.
        assertTrue(log.contains("--access-key-id AKIAEXAMPLE ******** --out"), log);
        assertFalse(log.contains("s3cr3t-key"), log);
        assertEquals("bedrock-eu-west-1", json(artifacts.resolve("accuknox-aibom.json")).at("/metadata/component/name").asText());
    }

    @Test
    void bomTooSmallOrNotAnObjectFails() throws IOException {
        // invoke is called directly on a local file with a null channel, so no workspace or step
        // is involved.
        BomProcessor processor = new BomProcessor("c", "p", "application", null, null, null, true, () -> System.out);
        Path bom = Files.writeString(ws.resolve("bom.json"), "{}");
        // The two-byte {} is refused as too small.
        assertTrue(assertThrows(IOException.class, () -> processor.invoke(bom.toFile(), null)).getMessage().contains("only 2 bytes"));
        // This array is large enough but is refused because its top level is not an object.
        Files.writeString(bom, "[{\"bomFormat\": \"CycloneDX\", \"specVersion\": \"1.6\", \"components\": []}]");
        assertTrue(assertThrows(IOException.class, () -> processor.invoke(bom.toFile(), null)).getMessage().contains("not a JSON object"));
    }
}
