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
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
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
                throw new AbortException("Usage: [--secret-text=ID:SECRET]... [--username-password=ID:USER:PASSWORD]..."
                        + " SYMBOL [NAME=VALUE]...");
            }
            SimpleBuildStep step = createStep(args[i], Arrays.copyOfRange(args, i + 1, args.length));
            File build = Files.createTempDirectory("jenkins-build-").toFile();
            Run<?, ?> run = new Run<>(new AbstractProject(), new File(build, "archive"));
            log.println("Started; artifacts go to " + run.getArtifactsDir());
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
        String[] kindAndValue = arg.split("=", 2);
        if (kindAndValue.length == 2 && kindAndValue[0].equals("--secret-text")) {
            String[] parts = kindAndValue[1].split(":", 2);
            if (parts.length == 2) {
                CredentialsProvider.STORE.add(new StringCredentials(parts[0], parts[1]));
                return;
            }
        } else if (kindAndValue.length == 2 && kindAndValue[0].equals("--username-password")) {
            String[] parts = kindAndValue[1].split(":", 3);
            if (parts.length == 3) {
                CredentialsProvider.STORE.add(new StandardUsernamePasswordCredentials(parts[0], parts[1], parts[2]));
                return;
            }
        }
        throw new AbortException("Not a credential: " + arg);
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
        Object step = constructor.newInstance();
        for (String setting : settings) {
            String[] nameAndValue = setting.split("=", 2);
            if (nameAndValue.length != 2) {
                throw new AbortException("Not a NAME=VALUE setting: " + setting);
            }
            Method setter = findSetter(stepClass, nameAndValue[0]);
            if (setter == null) {
                throw new AbortException("Unknown setting '" + nameAndValue[0] + "' of " + symbol);
            }
            Object value = nameAndValue[1];
            if (setter.getParameterTypes()[0] == boolean.class) {
                if (!nameAndValue[1].matches("true|false")) {
                    throw new AbortException(nameAndValue[0] + " takes true or false");
                }
                value = Boolean.parseBoolean(nameAndValue[1]);
            }
            try {
                setter.invoke(step, value);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        return (SimpleBuildStep) step;
    }

    private static Method findSetter(Class<?> stepClass, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : stepClass.getMethods()) {
            if (m.getName().equals(setterName) && m.getParameterCount() == 1 && m.isAnnotationPresent(DataBoundSetter.class)) {
                return m;
            }
        }
        return null;
    }

    /** Every class compiled into a folder of the class path, as Jenkins indexes a plugin's extensions. */
    private static List<Class<?>> compiledClasses() throws IOException {
        List<Class<?>> classes = new java.util.ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            if (!Files.isDirectory(root)) {
                continue;
            }
            List<String> names;
            try (Stream<Path> files = Files.walk(root)) {
                names = files.map(p -> root.relativize(p).toString()).filter(n -> n.endsWith(".class"))
                        .map(n -> n.substring(0, n.length() - 6).replace(File.separatorChar, '.'))
                        .collect(Collectors.toList());
            }
            for (String name : names) {
                try {
                    classes.add(Class.forName(name, false, BuildRunner.class.getClassLoader()));
                } catch (ClassNotFoundException | LinkageError e) {
                    // not a class this runner can load; it holds no step
                }
            }
        }
        return classes;
    }
}
