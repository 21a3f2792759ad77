// Stand-in for Jenkins core: a permission a user may hold.
package hudson.security;

public final class Permission {
    private final String id;

    public Permission(String id) {
        this.id = id;
    }
}
