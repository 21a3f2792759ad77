/*
 * Builds a package scan that writes a CycloneDX JSON BOM for either a container image or a source
 * path. A non-blank image overrides the path, and that choice drives the scan target, the
 * classifier and the default component name. The descriptor only warns when both fields are set.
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

/** Package SBOM via pkgscan: {@code knoxctl [flags] pkgscan scan <source> [...]}. */
public class KnoxctlSbomStep extends XbomStepBase {

    /**
     * Defaults to the current directory; a blank value from the setter restores this default.
     */
    private String path = ".";
    private String image;

    @DataBoundConstructor
    public KnoxctlSbomStep() {}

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
     * Image wins whenever it is non-blank, regardless of the path.
     */
    private boolean isImage() {
        return StringUtils.isNotBlank(image);
    }

    @Override
    protected String bomType() {
        return "sbom";
    }

    @Override
    protected String defaultClassifier() {
        return isImage() ? "container" : "application";
    }

    @Override
    protected void appendCommand(ArgumentListBuilder cmd, EnvVars env, String bomPath, Item context) {
        // Image and path are passed in the same position, so the CLI gets one scan source either
        // way, after environment expansion.
        String source = isImage() ? env.expand(image) : env.expand(path);
        cmd.add("pkgscan").add("scan").add(source);
        // The format and the output file go together in one "-o" value, for example
        // "cyclonedx-json=out/bom.json".
        cmd.add("-o").add("cyclonedx-json=" + bomPath);
        cmd.add("--quiet");
    }

    @Override
    protected String defaultComponentName(FilePath workspace, EnvVars env) {
        // Uses the expanded image reference, or a name that basenameOf derives from the path.
        return isImage() ? env.expand(image) : basenameOf(workspace, env.expand(path));
    }

    @Symbol("knoxctlSbom")
    @Extension
    public static final class DescriptorImpl extends XbomDescriptor {

        @Override
        public String getDisplayName() {
            return "AccuKnox SBOM (knoxctl)";
        }

        public FormValidation doCheckImage(@QueryParameter String value, @QueryParameter String path) {
            // No warning is shown when the path is blank or left at ".", since then nothing is
            // being overridden.
            if (StringUtils.isNotBlank(value) && StringUtils.isNotBlank(path) && !".".equals(path.trim())) {
                return FormValidation.warning("Image takes precedence; Path is ignored when both are set.");
            }
            return FormValidation.ok();
        }
    }
}
