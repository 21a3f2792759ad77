// Stand-in for the credentials plugin: a dropdown of credentials, listed by id.
package com.cloudbees.plugins.credentials.common;

import com.cloudbees.plugins.credentials.CredentialsMatcher;
import com.cloudbees.plugins.credentials.CredentialsProvider;

import hudson.model.Item;
import hudson.security.ACL;
import hudson.util.ListBoxModel;

import java.util.List;

public class StandardListBoxModel extends ListBoxModel {
    private static final long serialVersionUID = 1L;

    public StandardListBoxModel includeEmptyValue() {
        add("- none -", "");
        return this;
    }

    public <C extends StandardCredentials> StandardListBoxModel includeMatchingAs(ACL authentication, Item context,
            Class<C> type, List<?> domainRequirements, CredentialsMatcher matcher) {
        for (C c : CredentialsProvider.lookupCredentials(type, context, authentication, domainRequirements)) {
            if (matcher.matches(c)) {
                // Options are named by id here, where the plugin shows a display name built from
                // the credential.
                add(c.getId(), c.getId());
            }
        }
        return this;
    }

    /** Adds the current id when the list lacks it, so the form keeps showing the saved choice. */
    public StandardListBoxModel includeCurrentValue(String id) {
        if (id != null && !id.isEmpty() && stream().noneMatch(o -> o.value.equals(id))) {
            add(id, id);
        }
        return this;
    }
}
