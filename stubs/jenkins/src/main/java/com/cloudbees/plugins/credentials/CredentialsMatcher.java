// Stand-in for the credentials plugin: picks credentials out of a list.
package com.cloudbees.plugins.credentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

@FunctionalInterface
public interface CredentialsMatcher {
    /**
     * Takes StandardCredentials in this stub, while the plugin's matcher takes any Credentials.
     */
    boolean matches(StandardCredentials credentials);
}
