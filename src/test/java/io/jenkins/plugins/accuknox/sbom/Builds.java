/*
 * Lets the step tests run a step outside a running Jenkins. perform builds a Run over the
 * artifacts folder, a FilePath over the workspace, the process environment and a listener whose
 * log is kept in memory, then returns that log as text. assertAborts wraps perform to expect an
 * AbortException, and json reads a written BOM back as a tree.
 */
package io.jenkins.plugins.accuknox.sbom;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/** Runs a step's perform as the runner does, and reads what it left. */
final class Builds {
    /**
     * Made absolute from the folder the tests start in, so the path given to a step stays valid in
     * any workspace.
     */
    static final String KNOXCTL = Path.of("stubs/knoxctl/knoxctl").toAbsolutePath().toString();
    /** The system property that points the knoxctl download at another release site. */
    static final String RELEASE_BASE = KnoxctlInstaller.class.getName() + ".releaseBase";

    private Builds() {
    }

    /** Performs the step in the workspace, archiving into artifacts; returns the build log. */
    static String perform(XbomStepBase step, Path workspace, Path artifacts) throws IOException, InterruptedException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush and UTF-8 put every printed line into bytes before the log is decoded back
        // into a String.
        PrintStream log = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        TaskListener listener = () -> log;
        step.perform(new Run<>(new AbstractProject(), artifacts.toFile()), new FilePath(workspace.toFile()),
                new EnvVars(System.getenv()), new Launcher(listener), listener);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Performs the step and expects it to abort with a message holding this text. */
    static void assertAborts(XbomStepBase step, Path workspace, Path artifacts, String message) {
        AbortException e = assertThrows(AbortException.class, () -> perform(step, workspace, artifacts));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    static JsonNode json(Path file) throws IOException {
        return new ObjectMapper().readTree(file.toFile());
    }
}
