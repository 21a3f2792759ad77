/*
 * An abstract Jenkins build step that produces a CycloneDX BOM with knoxctl and passes it to
 * BomProcessor. perform first runs the subclass's validateInputs hook, then, unless upload is
 * skipped, checks the project name, endpoint, label and API token. It then resolves the knoxctl
 * executable and runs the command line built by appendCommand, which writes to a file in a fresh
 * temp directory or at outputFile. The file then goes to BomProcessor through FilePath.act, is
 * copied into the build's artifacts and the temp directory is removed. The nested descriptor holds
 * the form fill and check methods that the concrete steps share.
 */
package io.jenkins.plugins.accuknox.sbom;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.ArgumentListBuilder;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import java.io.IOException;
import java.util.UUID;

import javax.annotation.Nonnull;

import jenkins.tasks.SimpleBuildStep;

import org.apache.commons.lang3.StringUtils;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;

/**
 * Behaviour shared by every CycloneDX BOM step: it installs {@code knoxctl}, runs the step's
 * own {@code knoxctl} command, then hands the resulting file to {@link BomProcessor}.
 *
 * <p>The concrete step supplies the {@code knoxctl} command line, the BOM type and the default
 * classifier. Everything else (credential lookup, project requirements, artifact archiving,
 * temp-dir cleanup) lives here once.</p>
 */
public abstract class XbomStepBase extends Builder implements SimpleBuildStep {

    /** {@code knoxctl} release installed by the steps. */
    public static final String KNOXCTL_VERSION = "0.10.1";

    /**
     * Classifier choices for the dropdown, listed in this order after a blank "default for this
     * BOM type" entry.
     */
    static final String[] CLASSIFIERS = {
            "application", "container", "firmware", "library", "framework",
            "device", "machine-learning-model", "data", "file"
    };

    /**
     * Each String field is stored trimmed, or null when blank, so null means "not configured"
     * throughout perform.
     */
    private String componentName;
    private String projectName;
    private String projectClassifier;
    private String credentialsId;
    private String endpoint;
    private String label;
    /**
     * Resolved against the workspace after env expansion; when set, the BOM is written outside the
     * temp directory.
     */
    private String outputFile;
    private String knoxctlPath;
    /**
     * When true, perform skips the project, endpoint, label and token checks, and apiToken stays
     * null.
     */
    private boolean skipUpload;
    private boolean keepBom;

    /**
     * Protected no-arg constructor; all configuration arrives through the DataBoundSetter methods
     * below.
     */
    protected XbomStepBase() { }

    // -- getters --------------------------------------------------------------------------

    public String getComponentName() { return componentName; }
    public String getProjectName() { return projectName; }
    public String getProjectClassifier() { return projectClassifier; }
    public String getCredentialsId() { return credentialsId; }
    public String getEndpoint() { return endpoint; }
    public String getLabel() { return label; }
    public String getOutputFile() { return outputFile; }
    public String getKnoxctlPath() { return knoxctlPath; }
    public boolean isSkipUpload() { return skipUpload; }
    public boolean isKeepBom() { return keepBom; }

    // -- setters (blank values are stored as null) ----------------------------------------

    @DataBoundSetter public void setComponentName(String componentName) { this.componentName = StringUtils.trimToNull(componentName); }
    @DataBoundSetter public void setProjectName(String projectName) { this.projectName = StringUtils.trimToNull(projectName); }
    @DataBoundSetter public void setProjectClassifier(String projectClassifier) { this.projectClassifier = StringUtils.trimToNull(projectClassifier); }
    @DataBoundSetter public void setCredentialsId(String credentialsId) { this.credentialsId = StringUtils.trimToNull(credentialsId); }
    @DataBoundSetter public void setEndpoint(String endpoint) { this.endpoint = StringUtils.trimToNull(endpoint); }
    @DataBoundSetter public void setLabel(String label) { this.label = StringUtils.trimToNull(label); }
    @DataBoundSetter public void setOutputFile(String outputFile) { this.outputFile = StringUtils.trimToNull(outputFile); }
    @DataBoundSetter public void setKnoxctlPath(String knoxctlPath) { this.knoxctlPath = StringUtils.trimToNull(knoxctlPath); }
    @DataBoundSetter public void setSkipUpload(boolean skipUpload) { this.skipUpload = skipUpload; }
    @DataBoundSetter public void setKeepBom(boolean keepBom) { this.keepBom = keepBom; }

    // -- hooks supplied by the concrete step ----------------------------------------------

    /** BOM type used in the console log and in output file names. */
    protected abstract String bomType();

    /** Classifier assumed when {@link #projectClassifier} is left blank. */
    protected abstract String defaultClassifier();

    /** Append this step's {@code knoxctl} arguments, writing the BOM to {@code bomPath}. */
    protected abstract void appendCommand(ArgumentListBuilder cmd, EnvVars env, String bomPath, Item project);

    /** Default component name when none was configured. */
    protected abstract String defaultComponentName(FilePath workspace, EnvVars env);

    /**
     * Runs before anything else, with the build environment. Failing here is a clean
     * configuration error, raised before installing {@code knoxctl} or running a scan.
     */
    protected void validateInputs(EnvVars env) throws AbortException { }

    // -- shared pipeline ------------------------------------------------------------------

    @Override
    public void perform(@Nonnull Run<?, ?> run, @Nonnull FilePath workspace, @Nonnull EnvVars env,
                        @Nonnull Launcher launcher, @Nonnull TaskListener listener)
            throws InterruptedException, IOException {

        // Runs first so a subclass's configuration error aborts before any token lookup, install
        // or scan.
        validateInputs(env);

        // A null projectName becomes "" before expansion, so an unset name reaches the isBlank
        // check below as blank; endpoint and label are not env-expanded.
        String effectiveProject = env.expand(StringUtils.defaultString(projectName));
        // A blank classifier (from the dropdown's empty entry) falls back to the subclass default;
        // it is not env-expanded.
        String effectiveClassifier = StringUtils.defaultIfBlank(projectClassifier, defaultClassifier());

        // Validate before doing any work — run before knoxctl is even installed.
        String apiToken = null;
        // The checks run in order (project, then endpoint and label, then credential), so the
        // first missing setting names the abort message.
        if (!skipUpload) {
            if (StringUtils.isBlank(effectiveProject)) {
                throw new AbortException("[accuknox] projectName is required to upload a "
                        + bomType().toUpperCase() + ". Create the project on AccuKnox with classifier '"
                        + effectiveClassifier + "' first.");
            }
            if (StringUtils.isBlank(endpoint) || StringUtils.isBlank(label)) {
                throw new AbortException("[accuknox] endpoint and label are required to upload a "
                        + bomType().toUpperCase() + ".");
            }
            // The lookup is given the job (run.getParent()) as context.
            apiToken = AccuKnoxTokenLookup.find(credentialsId, run.getParent());
            if (StringUtils.isBlank(apiToken)) {
                throw new AbortException("[accuknox] No secret-text credential found for credentialsId='"
                        + credentialsId + "'. Configure one, or enable Skip upload.");
            }
        }

        KnoxctlInstaller installer = new KnoxctlInstaller(KNOXCTL_VERSION, knoxctlPath);
        // resolve returns the knoxctl path that becomes the first command argument.
        String knoxctl = installer.resolve(workspace, launcher, listener);

        // A random UUID in the name keeps concurrent builds sharing a workspace from writing into
        // each other's temp directory.
        FilePath tempDir = workspace.child(".accuknox-bom-" + UUID.randomUUID());
        tempDir.mkdirs();
        // For example, outputFile "reports/${BUILD_NUMBER}.json" with BUILD_NUMBER=7 gives
        // workspace/reports/7.json; with no outputFile and a bomType of "sbom" the file is
        // tempDir/sbom-cyclonedx.json.
        FilePath bomFile = StringUtils.isNotBlank(outputFile)
                ? workspace.child(env.expand(outputFile))
                : tempDir.child(bomType() + "-cyclonedx.json");

        ArgumentListBuilder cmd = new ArgumentListBuilder();
        cmd.add(knoxctl);
        // getRemote gives the path as seen on the node running the build, which is where knoxctl
        // runs.
        appendCommand(cmd, env, bomFile.getRemote(), run.getParent());

        listener.getLogger().println("[accuknox] Generating " + bomType().toUpperCase() + " with knoxctl");
        // knoxctl runs in the workspace with the build environment, its output goes to the build
        // console, and join blocks until it exits.
        int exit = launcher.launch().cmds(cmd).envs(env).stdout(listener).pwd(workspace).join();
        if (exit != 0) {
            throw new AbortException("[accuknox] knoxctl exited with code " + exit + " — see the output above.");
        }

        // A configured name is env-expanded; if it is null or expands to blank, the subclass's
        // default is used.
        String effectiveName = StringUtils.defaultIfBlank(
                componentName == null ? null : env.expand(componentName), defaultComponentName(workspace, env));

        // act runs BomProcessor on whichever node holds the BOM file, with the token and
        // skipUpload flag it needs.
        bomFile.act(new BomProcessor(effectiveName, effectiveProject, effectiveClassifier,
                endpoint, label, apiToken, skipUpload, listener));

        // Archiving happens before cleanup because the BOM usually lives inside tempDir.
        archive(run, bomFile, listener);

        // A BOM written to outputFile is outside tempDir, so this deletion does not remove it.
        if (!keepBom) {
            try {
                // An IOException here is swallowed so cleanup trouble cannot fail an otherwise
                // finished build; InterruptedException still propagates.
                tempDir.deleteRecursive();
            } catch (IOException e) {
                // cleanup is best effort
            }
        }

        // Reached only when nothing above threw, so the message follows a completed processing
        // step.
        if (!skipUpload) {
            listener.getLogger().println("[accuknox] " + bomType().toUpperCase() + " uploaded to project '"
                    + effectiveProject + "' (classifier '" + effectiveClassifier + "')");
        }
    }

    /**
     * Copies the BOM into the run's artifacts directory under a name fixed by BOM type, for
     * example accuknox-sbom.json; a missing BOM file is skipped with no log line.
     */
    private void archive(Run<?, ?> run, FilePath bomFile, TaskListener listener) throws IOException, InterruptedException {
        if (!bomFile.exists()) {
            return;
        }
        String artifactName = "accuknox-" + bomType() + ".json";
        FilePath artifactDir = new FilePath(run.getArtifactsDir());
        artifactDir.mkdirs();
        bomFile.copyTo(artifactDir.child(artifactName));
        listener.getLogger().println("[accuknox] Archived build artifact: " + artifactName);
    }

    /** Basename of the effective scan target, or {@code "workspace"} when it has none. */
    static String basenameOf(FilePath workspace, String relativePath) {
        // For example "services/api" yields "api", while a blank path or "." uses the workspace's
        // own name; a target whose name is blank, such as a filesystem root, yields "workspace".
        FilePath target = StringUtils.isBlank(relativePath) || ".".equals(relativePath)
                ? workspace : workspace.child(relativePath);
        String name = target.getName();
        return StringUtils.isBlank(name) ? "workspace" : name;
    }

    /**
     * Form-validation, classifier and credential methods shared by the steps' descriptors.
     */
    public abstract static class XbomDescriptor extends BuildStepDescriptor<Builder> {

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            // The step is offered for every job type.
            return true;
        }

        public ListBoxModel doFillProjectClassifierItems() {
            ListBoxModel m = new ListBoxModel();
            // The empty value is stored as null by setProjectClassifier, which makes perform use
            // defaultClassifier().
            m.add("(default for this BOM type)", "");
            for (String c : CLASSIFIERS) {
                m.add(c, c);
            }
            return m;
        }

        public ListBoxModel doFillCredentialsIdItems(@AncestorInPath Item context,
                                                     @QueryParameter String credentialsId) {
            // Listing of credential choices is left to AccuKnoxTokenLookup, given the job context
            // and the current selection.
            return AccuKnoxTokenLookup.fillItems(context, credentialsId);
        }

        public FormValidation doCheckProjectName(@QueryParameter String value,
                                                 @QueryParameter String projectClassifier,
                                                 @QueryParameter boolean skipUpload) {
            // With upload skipped no project is needed, so any value, even blank, passes.
            if (skipUpload) {
                return FormValidation.ok();
            }
            if (StringUtils.isBlank(value)) {
                return FormValidation.error("Required unless Skip upload is on");
            }
            // With a blank classifier the hint can only refer to the step's default, since the
            // descriptor does not know which default the concrete step uses.
            if (StringUtils.isBlank(projectClassifier)) {
                return FormValidation.ok(
                        "Project '" + value + "' must exist on AccuKnox with this step's default classifier.");
            }
            return FormValidation.ok(
                    "Project '" + value + "' must exist on AccuKnox with classifier '" + projectClassifier + "'.");
        }

        public FormValidation doCheckEndpoint(@QueryParameter String value, @QueryParameter boolean skipUpload) {
            if (skipUpload || StringUtils.isBlank(value)) {
                return FormValidation.ok();
            }
            if (value.startsWith("http://") || value.startsWith("https://")) {
                return FormValidation.error("Host only, no scheme. Example: cspm.example");
            }
            return FormValidation.ok();
        }
    }
}
