// Stand-in for the plain-credentials plugin: a secret-text credential.
package org.jenkinsci.plugins.plaincredentials;

import com.cloudbees.plugins.credentials.common.StandardCredentials;

import hudson.util.Secret;

/**
 * A class here, while the plugin declares StringCredentials as an interface.
 */
public class StringCredentials extends StandardCredentials {
    private final Secret secret;

    public StringCredentials(String id, String secret) {
        super(id);
        this.secret = Secret.fromString(secret);
    }

    public Secret getSecret() {
        return secret;
    }
}
