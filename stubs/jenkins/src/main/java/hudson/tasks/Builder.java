// Stand-in for Jenkins core: a build step of a freestyle job.
package hudson.tasks;

/**
 * Empty here, without the perform methods Jenkins' Builder inherits.
 */
public abstract class Builder {
}
