// Stand-in for the credentials plugin: the domain requirements of a URI.
package com.cloudbees.plugins.credentials.domains;

import java.util.List;

public final class URIRequirementBuilder {
    private final String uri;

    private URIRequirementBuilder(String uri) {
        this.uri = uri;
    }

    public static URIRequirementBuilder fromUri(String uri) {
        return new URIRequirementBuilder(uri);
    }

    /**
     * Gives the URI itself, unlike the plugin, which returns domain requirements parsed from it.
     */
    public List<String> build() {
        return List.of(uri);
    }
}
