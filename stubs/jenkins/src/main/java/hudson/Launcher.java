// Stand-in for Jenkins core: starts processes on the node; here on this machine.
package hudson;

import hudson.model.TaskListener;
import hudson.util.ArgumentListBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Launcher {
    private final TaskListener listener;

    public Launcher(TaskListener listener) {
        this.listener = listener;
    }

    public ProcStarter launch() {
        return new ProcStarter();
    }

    /** One process: its command, environment, output and working folder. */
    public final class ProcStarter {
        private ArgumentListBuilder cmds = new ArgumentListBuilder();
        private final Map<String, String> envs = new HashMap<>();
        private TaskListener stdout;
        private FilePath pwd;

        public ProcStarter cmds(ArgumentListBuilder args) {
            this.cmds = args;
            return this;
        }

        /** Variables added to, or replacing, those of this process. */
        public ProcStarter envs(Map<String, String> overrides) {
            // Repeated calls add up in this stub, while in Jenkins each call replaces the
            // variables given before.
            envs.putAll(overrides);
            return this;
        }

        public ProcStarter stdout(TaskListener out) {
            this.stdout = out;
            return this;
        }

        public ProcStarter pwd(FilePath dir) {
            this.pwd = dir;
            return this;
        }

        /** Echoes the command with masked arguments hidden, runs it and returns its exit code. */
        public int join() throws IOException, InterruptedException {
            listener.getLogger().println("$ " + cmds);
            ProcessBuilder pb = new ProcessBuilder(cmds.toList()).redirectErrorStream(true);
            if (pwd != null) {
                pb.directory(new File(pwd.getRemote()));
            }
            pb.environment().putAll(envs);
            Process process = pb.start();
            try (InputStream in = process.getInputStream()) {
                in.transferTo(stdout != null ? stdout.getLogger() : OutputStream.nullOutputStream());
            }
            return process.waitFor();
        }
    }
}
