// Stand-in for Jenkins core: a failure that ends the build with its message and no stack trace.
package hudson;

import java.io.IOException;

public class AbortException extends IOException {
    private static final long serialVersionUID = 1L;

    public AbortException(String message) {
        super(message);
    }
}
