/*
 * Finds a knoxctl binary for the node that runs the step. resolve returns a configured path
 * unchanged, or sends InstallCallable over the workspace's remoting channel. On the agent, the
 * callable picks an OS and architecture, reuses a cached binary under the user's home if present,
 * and otherwise downloads the release tarball, unpacks it with tar and moves the binary into the
 * cache. Version and explicit path are fixed at construction and shipped with the callable.
 */
package io.jenkins.plugins.accuknox.sbom;

import hudson.FilePath;
import hudson.Launcher;
import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import jenkins.security.MasterToSlaveCallable;

import org.apache.commons.lang3.StringUtils;

/**
 * Makes sure a usable {@code knoxctl} binary is available on the node that will
 * run the step, downloading a pinned release from GitHub on first use and
 * caching it under {@code ~/.accuknox/knoxctl/<version>/}.
 *
 * <p>The download happens <em>on the agent</em> (via a remoting call) so the
 * binary always matches that agent's OS/arch.</p>
 */
public final class KnoxctlInstaller implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String RELEASE_BASE = "https://github.com/accuknox/accuknox-cli-v2/releases/download";

    private final String version;
    private final String explicitPath;

    public KnoxctlInstaller(String version, String explicitPath) {
        // A blank version falls back to XbomStepBase.KNOXCTL_VERSION, so the cache directory and
        // asset name always carry a version.
        this.version = StringUtils.isBlank(version) ? XbomStepBase.KNOXCTL_VERSION : version.trim();
        this.explicitPath = StringUtils.trimToNull(explicitPath);
    }

    /**
     * Resolve a knoxctl binary path executable on the agent driving the
     * workspace: the configured {@code knoxctlPath} if set, otherwise the cached
     * or freshly downloaded release binary.
     */
    public String resolve(FilePath workspace, Launcher launcher, TaskListener listener)
            throws IOException, InterruptedException {
        // A configured path is returned without checking that it exists or is executable.
        if (explicitPath != null) {
            listener.getLogger().println("[accuknox] Using configured knoxctl path: " + explicitPath);
            return explicitPath;
        }
        // A null workspace or a closed channel leaves no agent to install on, so resolve fails
        // rather than installing on the controller.
        VirtualChannel channel = workspace == null ? null : workspace.getChannel();
        if (channel == null) {
            throw new IOException("No remoting channel available to install knoxctl on the agent");
        }
        return channel.call(new InstallCallable(version, listener));
    }

    /** Runs on the agent: detect OS/arch, download + extract if not cached. */
    private static final class InstallCallable extends MasterToSlaveCallable<String, IOException> {

        private static final long serialVersionUID = 1L;

        private final String version;
        private final TaskListener listener;

        InstallCallable(String version, TaskListener listener) {
            this.version = version;
            this.listener = listener; // remapped to the agent side by Remoting
        }

        @Override
        public String call() throws IOException {
            // The mapping tests substrings of the lowercased properties; os.name "Mac OS X"
            // becomes darwin, and any name matching neither test falls back to linux.
            String os = System.getProperty("os.name", "").toLowerCase();
            String arch = System.getProperty("os.arch", "").toLowerCase();

            String osPart = os.contains("win") ? "windows" : (os.contains("mac") || os.contains("darwin")) ? "darwin" : "linux";
            // Only 64-bit ARM and x86 are mapped; for example, os.arch "x86" matches neither and
            // is rejected below.
            String archPart = (arch.contains("aarch64") || arch.contains("arm64")) ? "arm64"
                    : (arch.contains("amd64") || arch.contains("x86_64")) ? "amd64" : null;
            if (archPart == null) {
                throw new IOException("knoxctl has no release for architecture '" + arch + "'");
            }
            if ("windows".equals(osPart) && "arm64".equals(archPart)) {
                throw new IOException("knoxctl publishes no windows/arm64 build; set knoxctlPath on the step to a"
                                + " manually installed binary");
            }

            String binName = "windows".equals(osPart) ? "knoxctl.exe" : "knoxctl";
            Path home = new File(System.getProperty("user.home", ".")).toPath();
            // The cache is keyed by version, so a different version downloads into its own
            // directory and older ones stay in place.
            Path dir = home.resolve(".accuknox").resolve("knoxctl").resolve(version);
            Path bin = dir.resolve(binName);

            // Any non-empty regular file counts as a cache hit; its contents are not checked.
            if (Files.isRegularFile(bin) && Files.size(bin) > 0) {
                listener.getLogger().println("[accuknox] Using cached knoxctl " + version + " at " + bin);
                return bin.toString();
            }

            Files.createDirectories(dir);
            // For version V on 64-bit Linux x86 the asset is "knoxctl_V_linux_amd64.tar.gz",
            // fetched from the base URL plus "/vV/".
            String asset = String.format("knoxctl_%s_%s_%s.tar.gz", version, osPart, archPart);
            // The download base can be redirected with a system property named after this class
            // plus ".releaseBase".
            String url = System.getProperty(KnoxctlInstaller.class.getName() + ".releaseBase", RELEASE_BASE)
                    + "/v" + version + "/" + asset;
            listener.getLogger()
                    .println("[accuknox] Downloading knoxctl " + version + " (" + osPart + "/" + archPart
                            + ") — this is a large archive, first run only");
            listener.getLogger().println("[accuknox]   " + url);

            // Each install downloads and unpacks into its own temporary names, so builds installing at the
            // same time never share an archive, and the cached binary appears only when complete.
            Path tarball = Files.createTempFile(dir, asset, null);
            // Both temporaries live inside the cache directory, so the final move stays on one
            // filesystem and can be atomic.
            Path unpacked = Files.createTempDirectory(dir, "unpack");
            download(url, tarball);
            extractBinary(tarball, unpacked, binName, listener);
            Files.deleteIfExists(tarball);

            Path extracted = unpacked.resolve(binName);
            if (!Files.isRegularFile(extracted)) {
                throw new IOException("knoxctl was not found in " + asset + " after extraction");
            }
            // Passing false for ownerOnly sets execute permission for all users, not just the
            // owner.
            extracted.toFile().setExecutable(true, false);
            // The atomic move makes the binary appear at its cached path only once it is complete.
            Files.move(extracted, bin, StandardCopyOption.ATOMIC_MOVE);
            try (Stream<Path> rest = Files.walk(unpacked)) {
                // Paths are deleted in reverse order so files go before their directories, leaving
                // the directory empty when it is deleted itself.
                rest.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            listener.getLogger().println("[accuknox] knoxctl installed at " + bin);
            return bin.toString();
        }

        private static void download(String url, Path target) throws IOException {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(30_000);
            conn.setReadTimeout(300_000); // archive is large
            try (InputStream in = conn.getInputStream()) {
                // REPLACE_EXISTING is needed because createTempFile has already created the target
                // as an empty file.
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        /** Shells out to {@code tar} to unpack the release archive into {@code dir}. */
        private static void extractBinary(Path tarball, Path dir, String binName, TaskListener listener)
                throws IOException {
            ProcessBuilder pb = new ProcessBuilder("tar", "-xzf", tarball.toString(), "-C", dir.toString());
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            String out;
            try (InputStream in = proc.getInputStream()) {
                // All output is read before waitFor, so tar cannot block on a full pipe; stderr is
                // merged in, so the output holds error text too.
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            int code;
            try {
                code = proc.waitFor();
            } catch (InterruptedException e) {
                // The interrupt flag is set again before wrapping, so callers further up can still
                // see the interruption.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while extracting knoxctl", e);
            }
            // A non-zero exit fails the install and includes tar's output in the message.
            if (code != 0) {
                throw new IOException("tar failed (exit " + code + ") extracting knoxctl: " + out);
            }
            if (!out.isEmpty()) {
                listener.getLogger().println("[accuknox] tar: " + out.trim());
            }
        }
    }
}
