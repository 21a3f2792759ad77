/*
 * Resolves secret-text tokens and AWS username/password credentials by id, and builds the
 * credential dropdowns for both kinds. The two lookup methods and the two fill methods mirror each
 * other, differing only in the credential class they ask for. Lookups search in the context of the
 * given item and return null for a blank or unmatched id. The fill methods gate on permissions
 * first, so callers who may not browse credentials only see the id they already saved.
 */
package io.jenkins.plugins.accuknox.sbom;

import com.cloudbees.plugins.credentials.CredentialsMatchers;
import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.cloudbees.plugins.credentials.common.StandardListBoxModel;
import com.cloudbees.plugins.credentials.common.StandardUsernamePasswordCredentials;
import com.cloudbees.plugins.credentials.domains.URIRequirementBuilder;

import hudson.model.Item;
import hudson.security.ACL;
import hudson.util.ListBoxModel;

import java.util.Collections;

import jenkins.model.Jenkins;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;

/**
 * Resolves AccuKnox token credentials and AWS credentials, and fills the
 * matching credential dropdowns. A token is a plain {@code StringCredentials}
 * (secret text).
 */
public final class AccuKnoxTokenLookup {

    /**
     * Holds only static helpers, so no instance is ever created.
     */
    private AccuKnoxTokenLookup() {}

    /**
     * Resolve the token for {@code credentialsId}, or {@code null} when the
     * id is blank or no readable string credential matches.
     */
    public static String find(String credentialsId, Item context) {
        // A null or empty id returns before any lookup, so callers get the same null for "nothing
        // configured" and "no such credential".
        if (credentialsId == null || credentialsId.isEmpty()) {
            return null;
        }
        // The search runs as ACL.SYSTEM inside the item's context, and the empty requirement list
        // applies no domain filter, so every secret-text credential visible to that item is a
        // candidate.
        Iterable<StringCredentials> candidates = CredentialsProvider.lookupCredentials(
                StringCredentials.class, context, ACL.SYSTEM, Collections.emptyList());
        // Candidates are matched on id alone; if several share the id, the first one returned
        // wins.
        StringCredentials credential = CredentialsMatchers.firstOrNull(
                candidates, CredentialsMatchers.withId(credentialsId));
        // The plain text of the secret is returned, so callers hold the raw token from here on.
        return credential != null ? credential.getSecret().getPlainText() : null;
    }

    /**
     * Dropdown of secret-text credentials. Callers without permission to see
     * credentials only get the current value back.
     */
    public static ListBoxModel fillItems(Item context, String currentId) {
        StandardListBoxModel model = new StandardListBoxModel();
        // With no item, only administrators may list credentials; with an item, either
        // EXTENDED_READ or USE_ITEM is enough.
        if (context == null) {
            if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                return model.includeCurrentValue(currentId);
            }
        } else if (!context.hasPermission(Item.EXTENDED_READ)
                && !context.hasPermission(CredentialsProvider.USE_ITEM)) {
            return model.includeCurrentValue(currentId);
        }
        // The empty entry comes first so "none" stays selectable. The current id is added last and
        // only appears if it is not already listed.
        return model
                .includeEmptyValue()
                .includeMatchingAs(
                        ACL.SYSTEM,
                        context,
                        StringCredentials.class,
                        URIRequirementBuilder.fromUri("").build(),
                        CredentialsMatchers.always())
                .includeCurrentValue(currentId);
    }

    /**
     * Resolve the AWS {@code awsCredentialsId} credential for a Bedrock scan, or
     * {@code null} when the id is blank or no readable username/password credential
     * matches. The store holds the access key ID as {@code username} and the secret
     * as {@code password}.
     */
    public static StandardUsernamePasswordCredentials findAws(
            String credentialsId, Item context) {
        // Same blank-id short-circuit as find, returning null before searching.
        if (credentialsId == null || credentialsId.isEmpty()) {
            return null;
        }
        Iterable<StandardUsernamePasswordCredentials> candidates = CredentialsProvider.lookupCredentials(
                StandardUsernamePasswordCredentials.class, context, ACL.SYSTEM, Collections.emptyList());
        // Returns the credential object rather than a string, so the caller reads the access key
        // ID from the username and the secret from the password.
        return CredentialsMatchers.firstOrNull(candidates, CredentialsMatchers.withId(credentialsId));
    }

    /**
     * Dropdown of username/password credentials for the {@code awsCredentialsId}
     * picker. Callers without permission to see credentials only get the current
     * value back.
     */
    public static ListBoxModel fillAwsItems(Item context, String currentId) {
        StandardListBoxModel model = new StandardListBoxModel();
        // The permission gates here repeat those in fillItems and should be changed together with
        // them.
        if (context == null) {
            if (!Jenkins.get().hasPermission(Jenkins.ADMINISTER)) {
                return model.includeCurrentValue(currentId);
            }
        } else if (!context.hasPermission(Item.EXTENDED_READ)
                && !context.hasPermission(CredentialsProvider.USE_ITEM)) {
            return model.includeCurrentValue(currentId);
        }
        return model
                .includeEmptyValue()
                .includeMatchingAs(
                        ACL.SYSTEM,
                        context,
                        StandardUsernamePasswordCredentials.class,
                        URIRequirementBuilder.fromUri("").build(),
                        CredentialsMatchers.always())
                .includeCurrentValue(currentId);
    }
}
