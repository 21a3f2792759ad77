// Stand-in for Jenkins core: a job, with the permissions the current user holds on it.
package hudson.model;

import hudson.security.Permission;

import jenkins.model.Jenkins;

public interface Item {
    Permission EXTENDED_READ = new Permission("Item.ExtendedRead");

    /** Here the user holds the same permissions on every item as on Jenkins itself. */
    default boolean hasPermission(Permission permission) {
        return Jenkins.get().hasPermission(permission);
    }
}
