// Stand-in for Jenkins core: a secret value that is not shown by toString.
package hudson.util;

public final class Secret {
    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret fromString(String value) {
        // Wraps the string as given, whereas Jenkins' fromString first tries to decrypt it as an
        // encrypted secret.
        return new Secret(value);
    }

    public String getPlainText() {
        return value;
    }
}
