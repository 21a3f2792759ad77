// Stand-in for Jenkins core: one build of a job, with the folder its artifacts are archived in.
package hudson.model;

import java.io.File;

public class Run<JobT, RunT> {
    private final Item parent;
    private final File artifactsDir;

    public Run(Item parent, File artifactsDir) {
        this.parent = parent;
        this.artifactsDir = artifactsDir;
    }

    /**
     * Returns an Item here, while in Jenkins getParent returns the job type JobT.
     */
    public Item getParent() {
        return parent;
    }

    public File getArtifactsDir() {
        return artifactsDir;
    }
}
