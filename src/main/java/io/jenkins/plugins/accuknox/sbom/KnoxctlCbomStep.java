/*
 * Builds the cbom subcommand for either a container image or a source directory. A non-blank image
 * overrides the path, and that one choice drives the emitted arguments, the classifier and the
 * default component name. The descriptor's check only warns when both fields are filled.
 */
package io.jenkins.plugins.accuknox.sbom;

import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.model.Item;
import hudson.util.ArgumentListBuilder;
import hudson.util.FormValidation;

import org.apache.commons.lang3.StringUtils;
import org.jenkinsci.Symbol;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;

/** Crypto-BOM: {@code knoxctl [flags] cbom source|image [...]}. */
public class KnoxctlCbomStep extends XbomStepBase {

    /**
     * Defaults to the current directory, and the setter restores this default when given a blank
     * value.
     */
    private String path = ".";
    private String image;

    @DataBoundConstructor
    public KnoxctlCbomStep() {}

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    @DataBoundSetter
    public void setPath(String value) {
        this.path = StringUtils.isBlank(value) ? "." : value.trim();
    }

    @DataBoundSetter
    public void setImage(String value) {
        this.image = StringUtils.trimToNull(value);
    }

    /**
     * Image wins whenever it is non-blank, even when a path is also set.
     */
    private boolean isImage() {
        return StringUtils.isNotBlank(image);
    }

    @Override
    protected String bomType() {
        return "cbom";
    }

    @Override
    protected String defaultClassifier() {
        // The classifier follows the same image-or-path choice, so an image scan is tagged
        // "container".
        return isImage() ? "container" : "application";
    }

    @Override
    protected void appendCommand(ArgumentListBuilder cmd, EnvVars env, String bomPath, Item context) {
        cmd.add("cbom");
        if (isImage()) {
            // Emits "cbom image --image I" or "cbom source P", then the shared output and format
            // flags; both values are expanded against the build environment first.
            cmd.add("image").add("--image").add(env.expand(image));
        } else {
            cmd.add("source").add(env.expand(path));
        }
        cmd.add("--out").add(bomPath);
        cmd.add("--format").add("json");
    }

    @Override
    protected String defaultComponentName(FilePath workspace, EnvVars env) {
        // The component name is the expanded image reference, or a name taken from the scanned
        // path by basenameOf.
        return isImage() ? env.expand(image) : basenameOf(workspace, env.expand(path));
    }

    @Symbol("knoxctlCbom")
    @Extension
    public static final class DescriptorImpl extends XbomDescriptor {

        @Override
        public String getDisplayName() {
            return "AccuKnox CBOM (knoxctl)";
        }

        public FormValidation doCheckImage(@QueryParameter String value, @QueryParameter String path) {
            // Warns only when both are set and the path differs from the default "."; an explicit
            // "." next to an image raises no warning.
            if (StringUtils.isNotBlank(value) && StringUtils.isNotBlank(path) && !".".equals(path.trim())) {
                return FormValidation.warning("Image takes precedence; Path is ignored when both are set.");
            }
            return FormValidation.ok();
        }
    }
}
