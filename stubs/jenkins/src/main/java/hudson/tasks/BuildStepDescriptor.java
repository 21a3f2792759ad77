// Stand-in for Jenkins core: describes a kind of build step to the config form.
package hudson.tasks;

import hudson.model.AbstractProject;

/**
 * Extends nothing here, while Jenkins' class extends Descriptor.
 */
public abstract class BuildStepDescriptor<T> {
    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);

    public abstract String getDisplayName();
}
