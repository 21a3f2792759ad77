// Stand-in for Jenkins core: a freestyle job, the kind of job a build of the runner belongs to.
package hudson.model;

/**
 * Concrete and empty here, where Jenkins' class is abstract.
 */
public class AbstractProject implements Item {
}
