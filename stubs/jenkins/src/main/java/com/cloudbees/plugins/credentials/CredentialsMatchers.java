// Stand-in for the credentials plugin: the matchers the steps use.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

public final class CredentialsMatchers {
    private CredentialsMatchers() {
    }

    public static CredentialsMatcher withId(String id) {
        return c -> c.getId().equals(id);
    }

    public static CredentialsMatcher always() {
        return c -> true;
    }

    /**
     * Only StandardCredentials candidates are accepted here, unlike the credentials plugin, whose
     * firstOrNull takes any Credentials type.
     */
    public static <C extends StandardCredentials> C firstOrNull(Iterable<C> candidates, CredentialsMatcher matcher) {
        for (C c : candidates) {
            if (matcher.matches(c)) {
                return c;
            }
        }
        return null;
    }
}
