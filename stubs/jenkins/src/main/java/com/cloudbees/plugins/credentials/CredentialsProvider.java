// Stand-in for the credentials plugin: one store of credentials, which every job sees.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.model.Item;
import hudson.security.ACL;
import hudson.security.Permission;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CredentialsProvider {
    public static final Permission USE_ITEM = new Permission("Credentials.UseItem");

    /** The credentials Jenkins holds; the runner fills it from its command line. */
    public static final List<StandardCredentials> STORE = new CopyOnWriteArrayList<>();

    private CredentialsProvider() {
    }

    /** The stored credentials of this type; the store has no domains, so every requirement is met. */
    public static <C extends StandardCredentials> List<C> lookupCredentials(
            Class<C> type, Item item, ACL authentication, List<?> domainRequirements) {
        // The item and authentication are ignored too, unlike the plugin, which asks its providers
        // for the credentials visible in the item's context to that identity.
        List<C> found = new ArrayList<>();
        for (StandardCredentials c : STORE) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
        }
        return found;
    }
}
