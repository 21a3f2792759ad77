// Stand-in for Jenkins core: the identities code acts as; SYSTEM is Jenkins itself.
package hudson.security;

public final class ACL {
    /**
     * SYSTEM is an ACL here, whereas in Jenkins it is an Authentication.
     */
    public static final ACL SYSTEM = new ACL();

    private ACL() {
    }
}
