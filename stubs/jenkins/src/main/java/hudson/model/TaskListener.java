// Stand-in for Jenkins core: where a build writes its log.
package hudson.model;

import java.io.PrintStream;
import java.io.Serializable;

@FunctionalInterface
public interface TaskListener extends Serializable {
    PrintStream getLogger();
}
