/*
 * Checks the step descriptors as the job config form calls them: each view's fields against its
 * step's setters, the dropdown fill methods and how granted permissions filter them, and the
 * doCheck validators. The credentials store and the granted permissions outlast a single test, so
 * both are reset after each one.
 */
package io.jenkins.plugins.accuknox.sbom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;

import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.kohsuke.stapler.DataBoundSetter;

/** The config form: its views, and the descriptors as Jenkins calls them for it. */
class DescriptorTest {
    final KnoxctlSbomStep.DescriptorImpl sbom = new KnoxctlSbomStep.DescriptorImpl();
    final KnoxctlAibomStep.DescriptorImpl aibom = new KnoxctlAibomStep.DescriptorImpl();
    final Item job = new AbstractProject();

    @AfterEach
    void reset() {
        CredentialsProvider.STORE.clear();
        Jenkins.get().setGrantedPermissions(null);
    }

    private static List<String> values(ListBoxModel model) {
        return model.stream().map(o -> o.value).collect(Collectors.toList());
    }

    @Test
    void viewsHaveAFieldForEverySetter() throws IOException {
        for (Class<?> step : List.of(KnoxctlSbomStep.class, KnoxctlCbomStep.class, KnoxctlAibomStep.class)) {
            Set<String> fields = new TreeSet<>();
            for (Class<?> view : List.of(step, XbomStepBase.class)) {
                try (InputStream in = view.getResourceAsStream(view.getSimpleName() + "/config.jelly")) {
                    // Each field="x" attribute becomes the setter it binds to, so
                    // field="projectName" gives setProjectName; the TreeSet ignores order and
                    // repeats.
                    Matcher m = Pattern.compile("field=\"(\\w+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    while (m.find()) {
                        fields.add("set" + Character.toUpperCase(m.group(1).charAt(0)) + m.group(1).substring(1));
                    }
                }
            }
            // getMethods also returns public setters inherited from superclasses, which is why
            // XbomStepBase's view is read too. A setter without a field, or a field without a
            // setter, fails the test, and the failure message names the step.
            Set<String> setters = Arrays.stream(step.getMethods()).filter(s -> s.isAnnotationPresent(DataBoundSetter.class))
                    .map(Method::getName).collect(Collectors.toCollection(TreeSet::new));
            assertEquals(setters, fields, step.getSimpleName());
        }
    }

    @Test
    void classifierDropdownStartsWithTheDefault() {
        // The empty value, the default, comes first, then CLASSIFIERS in their declared order; the
        // AI BOM source list has no blank entry.
        List<String> expected = new ArrayList<>(List.of(""));
        expected.addAll(Arrays.asList(XbomStepBase.CLASSIFIERS));
        assertEquals(expected, values(sbom.doFillProjectClassifierItems()));
        assertEquals(List.of("huggingface", "bedrock"), values(aibom.doFillSourceItems()));
    }

    @Test
    void credentialDropdownsNeedPermissionToList() {
        // With no grants set, each list holds the blank choice and the stored credentials of its
        // own kind. A current value that is not in the store, such as gone, is added.
        CredentialsProvider.STORE.add(new StringCredentials("token", "t"));
        CredentialsProvider.STORE.add(new StandardUsernamePasswordCredentials("aws", "AKIA", "s"));
        assertEquals(List.of("", "token"), values(sbom.doFillCredentialsIdItems(job, "token")));
        assertEquals(List.of("", "aws", "gone"), values(aibom.doFillAwsCredentialsIdItems(job, "gone")));

        // USE_ITEM alone still lists a job's credentials, but with a null item only the current
        // value x is offered.
        Jenkins.get().setGrantedPermissions(Set.of(CredentialsProvider.USE_ITEM));
        assertEquals(List.of("", "token"), values(sbom.doFillCredentialsIdItems(job, "token")));
        assertEquals(List.of("x"), values(sbom.doFillCredentialsIdItems(null, "x")));
        // ADMINISTER works the other way round: for a job only the current value is offered, and
        // with a null item the full list is; an empty current value adds no extra entry.
        Jenkins.get().setGrantedPermissions(Set.of(Jenkins.ADMINISTER));
        assertEquals(List.of("x"), values(aibom.doFillAwsCredentialsIdItems(job, "x")));
        assertEquals(List.of("", "aws"), values(aibom.doFillAwsCredentialsIdItems(null, "")));
    }

    @Test
    void fieldChecks() {
        assertEquals(FormValidation.Kind.ERROR, sbom.doCheckEndpoint("https://cspm.example", false).kind);
        assertEquals(FormValidation.Kind.OK, sbom.doCheckEndpoint("cspm.example", false).kind);
        // A blank name is an error only when the last argument is false. A given name is echoed
        // back together with its classifier.
        assertEquals(FormValidation.Kind.ERROR, sbom.doCheckProjectName(" ", "", false).kind);
        assertEquals(FormValidation.Kind.OK, sbom.doCheckProjectName("", "", true).kind);
        assertEquals("Project 'shop' must exist on AccuKnox with classifier 'library'.",
                sbom.doCheckProjectName("shop", "library", false).getMessage());
        // For the SBOM step, an image together with path app gives a warning, while the CBOM
        // descriptor accepts an image when the path is " . ".
        assertEquals(FormValidation.Kind.WARNING, sbom.doCheckImage("nginx:1.25", "app").kind);
        assertEquals(FormValidation.Kind.OK, new KnoxctlCbomStep.DescriptorImpl().doCheckImage("nginx:1.25", " . ").kind);
        // model is required only for the huggingface source, and awsRegion only for bedrock.
        assertEquals(FormValidation.Kind.ERROR, aibom.doCheckModel("", "huggingface").kind);
        assertEquals(FormValidation.Kind.OK, aibom.doCheckModel("", "bedrock").kind);
        assertEquals(FormValidation.Kind.ERROR, aibom.doCheckAwsRegion("", "bedrock").kind);
        assertEquals(FormValidation.Kind.OK, aibom.doCheckAwsRegion("", "huggingface").kind);
    }
}
