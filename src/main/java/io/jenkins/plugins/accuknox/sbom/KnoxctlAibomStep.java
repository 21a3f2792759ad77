/*
 * Builds the aibom subcommand for one of two sources, selected by the source string: "bedrock"
 * scans a cloud region with AWS credentials, and anything else generates from a named model. The
 * source decides which inputs validateInputs demands, which arguments appendCommand emits and how
 * defaultComponentName is formed. The descriptor supplies the source choices, the AWS credential
 * dropdown and per-field form checks, which look at the same source value.
 */
package io.jenkins.plugins.accuknox.sbom;

import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.model.Item;
import hudson.util.ArgumentListBuilder;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;

import org.apache.commons.lang3.StringUtils;
import org.jenkinsci.Symbol;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;

/** AI-BOM: {@code knoxctl [flags] aibom <generate|bedrock> [...]}. */
public class KnoxctlAibomStep extends XbomStepBase {

    /**
     * Defaults to "huggingface"; any value other than "bedrock" (ignoring case) takes the model
     * branch.
     */
    private String source = "huggingface"; // "huggingface" | "bedrock"
    private String model;
    private String awsRegion;
    private String awsCredentialsId;

    @DataBoundConstructor
    public KnoxctlAibomStep() {}

    public String getSource() { return source; }

    public String getModel() { return model; }

    public String getAwsRegion() { return awsRegion; }

    public String getAwsCredentialsId() { return awsCredentialsId; }

    @DataBoundSetter
    public void setSource(String value) {
        // A blank value resets the source to the default instead of storing null, so isBedrock
        // always compares against a real string.
        this.source = StringUtils.isBlank(value) ? "huggingface" : value.trim();
    }

    @DataBoundSetter
    public void setModel(String value) { this.model = StringUtils.trimToNull(value); }

    @DataBoundSetter
    public void setAwsRegion(String value) { this.awsRegion = StringUtils.trimToNull(value); }

    @DataBoundSetter
    public void setAwsCredentialsId(String value) {
        this.awsCredentialsId = StringUtils.trimToNull(value);
    }

    private boolean isBedrock() {
        // Compared ignoring case, so "Bedrock" selects the bedrock branch here.
        return "bedrock".equalsIgnoreCase(source);
    }

    @Override
    protected String bomType() {
        return "aibom";
    }

    @Override
    protected String defaultClassifier() {
        return "application";
    }

    @Override
    protected void validateInputs(EnvVars env) throws AbortException {
        // Only the fields needed by the chosen source are required; for example, bedrock with a
        // region and credential id passes even when model is empty.
        if (isBedrock()) {
            if (StringUtils.isBlank(awsRegion)) {
                throw new AbortException("[accuknox] awsRegion is required when source is 'bedrock'.");
            }
            if (StringUtils.isBlank(awsCredentialsId)) {
                throw new AbortException(
                        "[accuknox] awsCredentialsId is required when source is 'bedrock'. Use a username/password"
                                + " credential: access key ID as username, secret as password.");
            }
        } else {
            if (StringUtils.isBlank(model)) {
                throw new AbortException(
                        "[accuknox] model is required when source is 'huggingface', e.g. meta-llama/Llama-2-7b.");
            }
        }
    }

    @Override
    protected void appendCommand(ArgumentListBuilder cmd, EnvVars env, String bomPath, Item context) {
        // Bedrock produces "aibom bedrock --region R --access-key-id ID --secret-access-key=S",
        // while the other source produces "aibom generate --model M"; both then get the same
        // output and format flags.
        cmd.add("aibom");
        if (isBedrock()) {
            StandardUsernamePasswordCredentials aws = AccuKnoxTokenLookup.findAws(awsCredentialsId, context);
            // A missing credential raises IllegalStateException rather than AbortException,
            // because validateInputs checks only that the id is set, not that it resolves.
            if (aws == null) {
                throw new IllegalStateException("AWS credential '" + awsCredentialsId + "' not found");
            }
            cmd.add("bedrock");
            // The region goes through environment expansion, but the credential id is looked up
            // exactly as configured.
            cmd.add("--region").add(env.expand(awsRegion));
            // Mask the secret key so it never lands in the console command echo.
            cmd.add("--access-key-id").add(aws.getUsername());
            // Flag and secret are joined with '=' into one argument, so the whole token is a
            // single masked entry.
            cmd.addMasked("--secret-access-key=" + aws.getPassword().getPlainText());
        } else {
            cmd.add("generate").add("--model").add(env.expand(model));
        }
        cmd.add("--out").add(bomPath);
        cmd.add("--format").add("json");
    }

    @Override
    protected String defaultComponentName(FilePath workspace, EnvVars env) {
        // Names the component after the scan target: region us-east-1 gives "bedrock-us-east-1",
        // and model meta-llama/Llama-2-7b gives that model string. defaultString turns a null
        // field into an empty string before expansion.
        return isBedrock()
                ? "bedrock-" + env.expand(StringUtils.defaultString(awsRegion))
                : env.expand(StringUtils.defaultString(model));
    }

    @Symbol("knoxctlAibom")
    @Extension
    public static final class DescriptorImpl extends XbomDescriptor {

        @Override
        public String getDisplayName() {
            return "AccuKnox AIBOM (knoxctl)";
        }

        /**
         * The stored values here must match the strings that isBedrock and the form checks compare
         * against.
         */
        public ListBoxModel doFillSourceItems() {
            ListBoxModel items = new ListBoxModel();
            items.add("HuggingFace", "huggingface");
            items.add("AWS Bedrock", "bedrock");
            return items;
        }

        public ListBoxModel doFillAwsCredentialsIdItems(
                @AncestorInPath Item context, @QueryParameter String awsCredentialsId) {
            return AccuKnoxTokenLookup.fillAwsItems(context, awsCredentialsId);
        }

        public FormValidation doCheckModel(@QueryParameter String value, @QueryParameter String source) {
            // Form checks compare the source exactly, so only the lowercase value the dropdown
            // submits counts as bedrock here.
            if ("bedrock".equals(source)) {
                return FormValidation.ok();
            }
            if (StringUtils.isBlank(value)) {
                return FormValidation.error("Required for HuggingFace, e.g. meta-llama/Llama-2-7b");
            }
            return FormValidation.ok();
        }

        public FormValidation doCheckAwsRegion(@QueryParameter String value, @QueryParameter String source) {
            if (!"bedrock".equals(source)) {
                return FormValidation.ok();
            }
            if (StringUtils.isBlank(value)) {
                return FormValidation.error("Required for Bedrock, e.g. us-east-1");
            }
            return FormValidation.ok();
        }
    }
}
