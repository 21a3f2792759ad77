/*
 * Exercises the knoxctl download and cache. Before each test a tar.gz is served over HTTP on a
 * free local port, the release base property points at it, and user.home moves to a temporary
 * folder, so installs land under home/.accuknox/knoxctl/<version>. Request paths are recorded in
 * downloads, whose count tells a download from a cache hit. held lets one test freeze the first
 * download halfway and race a second install against it.
 */
package io.jenkins.plugins.accuknox.sbom;

import static io.jenkins.plugins.accuknox.sbom.Builds.KNOXCTL;
import static io.jenkins.plugins.accuknox.sbom.Builds.RELEASE_BASE;
import static io.jenkins.plugins.accuknox.sbom.Builds.perform;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** knoxctl installed from a release archive served on 127.0.0.1, into a temporary user.home. */
class InstallTest {
    @TempDir
    Path home;
    @TempDir
    Path site;
    @TempDir
    Path ws;
    @TempDir
    Path artifacts;

    /**
     * The server's pool threads append to this list while the test thread reads it, hence a
     * thread-safe list.
     */
    final List<String> downloads = new CopyOnWriteArrayList<>();
    /** When set, the first download stalls halfway until this counts down. */
    volatile CountDownLatch held;
    HttpServer server;
    String userHome;

    @BeforeEach
    void serveRelease() throws IOException {
        // Port 0 lets the system pick a free port, which getAddress reports for the release base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            downloads.add(exchange.getRequestURI().getPath());
            byte[] archive = Files.readAllBytes(site.resolve("release.tar.gz"));
            exchange.sendResponseHeaders(200, archive.length);
            OutputStream body = exchange.getResponseBody();
            // Only the first request, and only while held is set, sends half the archive and then
            // waits. For a 1000-byte archive it sends 500 bytes, blocks on the latch, then sends
            // the other 500. Every other request sends 0 bytes first and skips the wait.
            int sent = held != null && downloads.size() == 1 ? archive.length / 2 : 0;
            body.write(archive, 0, sent);
            body.flush();
            try {
                if (sent > 0) {
                    held.await();
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            body.write(archive, sent, archive.length - sent);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The real user.home is saved so that stop can restore it.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        System.setProperty(RELEASE_BASE, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.setProperty("user.home", userHome);
        System.clearProperty(RELEASE_BASE);
    }

    /** Packs the knoxctl stand-in, not executable, under this name into the served archive. */
    private void release(String name) throws Exception {
        // Files.write copies only the bytes, so the packed file is not executable; the
        // isExecutable check after install therefore shows the installer sets that bit itself.
        Files.write(site.resolve(name), Files.readAllBytes(Path.of(KNOXCTL)));
        assertEquals(0, new ProcessBuilder("tar", "-czf", "release.tar.gz", name).directory(site.toFile()).start().waitFor());
    }

    @Test
    void downloadsOnceThenUsesTheCache() throws Exception {
        release("knoxctl");
        KnoxctlSbomStep step = new KnoxctlSbomStep();
        step.setSkipUpload(true);
        perform(step, ws, artifacts);

        String version = XbomStepBase.KNOXCTL_VERSION;
        assertTrue(Files.isExecutable(home.resolve(".accuknox/knoxctl/" + version + "/knoxctl")));
        assertTrue(Files.exists(artifacts.resolve("accuknox-sbom.json")));
        assertEquals(1, downloads.size());
        // The request path names the version twice, as /v<version>/knoxctl_<version>_ followed by
        // the rest of the archive name.
        assertTrue(downloads.get(0).startsWith("/v" + version + "/knoxctl_" + version + "_"), downloads.get(0));

        // The second run must log the cache hit and leave the download count at 1.
        String log = perform(step, ws, artifacts);
        assertTrue(log.contains("[accuknox] Using cached knoxctl " + version), log);
        assertEquals(1, downloads.size());
    }

    @Test
    void twoBuildsInstallingAtOnceBothSucceed() throws Exception {
        release("knoxctl");
        held = new CountDownLatch(1);
        KnoxctlSbomStep step = new KnoxctlSbomStep();
        step.setSkipUpload(true);
        FutureTask<String> first = new FutureTask<>(() -> perform(step, ws, artifacts));
        new Thread(first).start();
        Path dir = home.resolve(".accuknox/knoxctl/" + XbomStepBase.KNOXCTL_VERSION);
        // Polls until the first install has written a non-empty file in the version folder,
        // meaning it is stalled midway, before the second build starts on this thread.
        while (!Files.isDirectory(dir) || Arrays.stream(dir.toFile().listFiles()).noneMatch(f -> f.isFile() && f.length() > 0)) {
            Thread.sleep(10);
        }
        // This install completes while the first is still held. After the first is released, both
        // succeed with two downloads in total, and only knoxctl is left in the folder, with no
        // partial file.
        perform(step, ws, artifacts);
        held.countDown();
        first.get();
        assertEquals(2, downloads.size());
        assertEquals(List.of("knoxctl"), List.of(dir.toFile().list()));
    }

    @Test
    void archiveWithoutKnoxctlFails() throws Exception {
        release("README");
        KnoxctlSbomStep step = new KnoxctlSbomStep();
        step.setSkipUpload(true);
        IOException e = assertThrows(IOException.class, () -> perform(step, ws, artifacts));
        // The message must name the downloaded knoxctl_….tar.gz archive.
        assertTrue(e.getMessage().matches("knoxctl was not found in knoxctl_.*\\.tar\\.gz after extraction"), e.getMessage());
    }
}
