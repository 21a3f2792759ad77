// Stand-in for Jenkins core: a file on the node; here always a local file, acted on in this JVM.
package hudson;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public final class FilePath implements Serializable {
    private static final long serialVersionUID = 1L;

    private final File file;

    public FilePath(File file) {
        this.file = file;
    }

    /** Code that runs on the node holding the file. */
    public interface FileCallable<T> extends Serializable {
        T invoke(File f, VirtualChannel channel) throws IOException, InterruptedException;
    }

    /** A relative path is resolved against this one; an absolute path stays as it is. */
    public FilePath child(String relOrAbsolute) {
        File f = new File(relOrAbsolute);
        return new FilePath(f.isAbsolute() ? f : new File(file, relOrAbsolute));
    }

    public String getName() {
        return file.getName();
    }

    public String getRemote() {
        return file.getPath();
    }

    public VirtualChannel getChannel() {
        return new VirtualChannel();
    }

    public void mkdirs() throws IOException {
        Files.createDirectories(file.toPath());
    }

    public boolean exists() {
        return file.exists();
    }

    public void copyTo(FilePath target) throws IOException {
        // The target's folder must exist already or Files.copy throws, whereas Jenkins' copyTo
        // creates the missing parent folders.
        Files.copy(file.toPath(), target.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void deleteRecursive() throws IOException {
        if (!file.exists()) {
            return;
        }
        try (Stream<Path> paths = Files.walk(file.toPath())) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }

    public <T> T act(FileCallable<T> callable) throws IOException, InterruptedException {
        // The callable runs directly in this JVM and is never serialized, so one that could not be
        // sent to an agent still works here.
        return callable.invoke(file, getChannel());
    }
}
