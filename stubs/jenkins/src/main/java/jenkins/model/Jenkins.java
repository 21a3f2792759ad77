// Stand-in for Jenkins core: the Jenkins instance, with the permissions the current user holds.
package jenkins.model;

import hudson.security.Permission;

import java.util.Set;

public final class Jenkins {
    public static final Permission ADMINISTER = new Permission("Jenkins.Administer");

    private static final Jenkins INSTANCE = new Jenkins();

    /** null: security is off, so every permission is granted. */
    private volatile Set<Permission> granted;

    public static Jenkins get() {
        return INSTANCE;
    }

    public boolean hasPermission(Permission permission) {
        Set<Permission> only = granted;
        // Holding ADMINISTER grants nothing more here, whereas in Jenkins it implies every other
        // permission.
        return only == null || only.contains(permission);
    }

    /** Grants the current user only these permissions; null grants every one again. */
    public void setGrantedPermissions(Set<Permission> permissions) {
        granted = permissions;
    }
}
