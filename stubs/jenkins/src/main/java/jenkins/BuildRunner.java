// Stand-in for Jenkins itself: does Jenkins' part of one build of one step, in the current folder.
package jenkins;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import jenkins.tasks.SimpleBuildStep;

import org.jenkinsci.Symbol;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * {@code [--secret-text=ID:SECRET]... [--username-password=ID:USER:PASSWORD]... SYMBOL [NAME=VALUE]...}
 * runs the step whose descriptor carries {@code @Symbol("SYMBOL")}, configured through its setters, with the
 * current folder as workspace and the given credentials in the store.
 */
public final class BuildRunner {
    private BuildRunner() {
    }

    public static void main(String[] args) {
        PrintStream log = System.out;
        TaskListener listener = () -> log;
        try {
            int i = 0;
            for (; i < args.length && args[i].startsWith("--"); i++) {
                addCredential(args[i]);
            }
            if (i == args.length) {
                throw new AbortException("No step symbol given");
            }
            SimpleBuildStep step = createStep(args[i], Arrays.copyOfRange(args, i + 1, args.length));
            File build = Files.createTempDirectory("jenkins-build-").toFile();
            Run<?, ?> run = new Run<>(new AbstractProject(), new File(build, "archive"));
            log.println("Started; artifacts go to " + run.getArtifactsDir());
            // The workspace is the runner's working folder and the environment is this process's
            // own, whereas Jenkins gives each job its own workspace and a build environment.
            step.perform(run, new FilePath(new File(System.getProperty("user.dir"))), new EnvVars(System.getenv()),
                    new Launcher(listener), listener);
            log.println("Finished: SUCCESS");
        } catch (AbortException e) {
            log.println("ERROR: " + e.getMessage());
            finishFailed(log);
        } catch (Exception e) {
            e.printStackTrace(log);
            finishFailed(log);
        }
    }

    private static void finishFailed(PrintStream log) {
        log.println("Finished: FAILURE");
        System.exit(1);
    }

    private static void addCredential(String arg) throws AbortException {
        String[] parts = arg.split("[=:]", arg.startsWith("--username-password=") ? 4 : 3);
        if (parts.length == 3 && parts[0].equals("--secret-text")) {
            CredentialsProvider.STORE.add(new StringCredentials(parts[1], parts[2]));
        } else if (parts.length == 4 && parts[0].equals("--username-password")) {
            CredentialsProvider.STORE.add(new StandardUsernamePasswordCredentials(parts[1], parts[2], parts[3]));
        } else {
            throw new AbortException("Not a credential: " + arg);
        }
    }

    private static SimpleBuildStep createStep(String symbol, String[] settings) throws Exception {
        Class<?> stepClass = null;
        for (Class<?> c : compiledClasses()) {
            Symbol names = c.getAnnotation(Symbol.class);
            if (c.isAnnotationPresent(Extension.class) && names != null && Arrays.asList(names.value()).contains(symbol)) {
                stepClass = c.getDeclaringClass();
            }
        }
        if (stepClass == null) {
            throw new AbortException("No step with the symbol '" + symbol + "'");
        }
        Constructor<?> constructor = Arrays.stream(stepClass.getConstructors())
                .filter(k -> k.isAnnotationPresent(DataBoundConstructor.class)).findFirst()
                .orElseThrow(() -> new AbortException("The step has no @DataBoundConstructor"));
        // Only a constructor without parameters can be called here, whereas Jenkins' data binding
        // passes configured values to the @DataBoundConstructor's parameters.
        Object step = constructor.newInstance();
        for (String setting : settings) {
            String[] nameAndValue = setting.split("=", 2);
            String setterName = "set" + Character.toUpperCase(setting.charAt(0)) + nameAndValue[0].substring(1);
            Method setter = Arrays.stream(stepClass.getMethods()).filter(m -> nameAndValue.length == 2
                    && m.getName().equals(setterName) && m.isAnnotationPresent(DataBoundSetter.class)).findFirst()
                    .orElseThrow(() -> new AbortException("Unknown setting '" + setting + "' of " + symbol));
            // A setter gets a String here, or true or false for a boolean parameter, whereas
            // Jenkins also converts values to numbers, enums and other types.
            if (setter.getParameterTypes()[0] != boolean.class) {
                setter.invoke(step, nameAndValue[1]);
            } else if (nameAndValue[1].matches("true|false")) {
                setter.invoke(step, Boolean.parseBoolean(nameAndValue[1]));
            } else {
                throw new AbortException(nameAndValue[0] + " takes true or false");
            }
        }
        return (SimpleBuildStep) step;
    }

    /** Every class compiled into a folder of the class path, as Jenkins indexes a plugin's extensions. */
    private static List<Class<?>> compiledClasses() throws IOException {
        List<Class<?>> classes = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        String name = root.relativize(p).toString().replace(File.separatorChar, '.');
                        classes.add(Class.forName(name.substring(0, name.length() - 6), false, BuildRunner.class.getClassLoader()));
                    }
                } catch (ClassNotFoundException e) {
                    throw new IOException(e);
                }
            }
        }
        return classes;
    }
}
