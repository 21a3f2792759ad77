// Stand-in for Jenkins remoting: code sent to a node to run there.
package hudson.remoting;

import java.io.Serializable;

/**
 * Lacks the checkRoles method that Jenkins' remoting Callable also requires.
 */
public interface Callable<V, T extends Throwable> extends Serializable {
    V call() throws T;
}
