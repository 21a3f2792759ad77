// Stand-in for the credentials plugin: a username/password credential.
package com.cloudbees.plugins.credentials.common;

import hudson.util.Secret;

/**
 * A class with a constructor in this stub, while the plugin declares an interface.
 */
public class StandardUsernamePasswordCredentials extends StandardCredentials {
    private final String username;
    private final Secret password;

    public StandardUsernamePasswordCredentials(String id, String username, String password) {
        super(id);
        this.username = username;
        this.password = Secret.fromString(password);
    }

    public String getUsername() {
        return username;
    }

    public Secret getPassword() {
        return password;
    }
}
