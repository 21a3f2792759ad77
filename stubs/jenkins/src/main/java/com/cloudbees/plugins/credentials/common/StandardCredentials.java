// Stand-in for the credentials plugin: a credential with the id that jobs name it by.
package com.cloudbees.plugins.credentials.common;

/**
 * An abstract class in this stub, where the plugin declares an interface.
 */
public abstract class StandardCredentials {
    private final String id;

    protected StandardCredentials(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
