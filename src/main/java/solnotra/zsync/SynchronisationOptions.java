package solnotra.zsync;

import java.util.ArrayList;
import java.util.List;

/**
 * How ZSync.synchronise runs: whether content hashes decide which files changed, whether
 * destination entries the source lacks are deleted, whether each action is printed, whether it is
 * only a dry run, and which glob patterns are left out.
 */
public class SynchronisationOptions {

    /**
     * All four flags start false: no hash checks, no deletion, no printing, and a real run.
     */
    private boolean verifyHashes;
    private boolean deleteExtra;
    private boolean verbose;
    private boolean dryRun;
    private final List<String> exclusions = new ArrayList<>();

    public SynchronisationOptions setVerifyHashes(boolean verifyHashes) {
        this.verifyHashes = verifyHashes;
        return this;
    }

    public SynchronisationOptions setDeleteExtra(boolean deleteExtra) {
        this.deleteExtra = deleteExtra;
        return this;
    }

    public SynchronisationOptions setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    /**
     * Unlike the other setters, this one returns nothing, so it cannot end a chain of calls.
     */
    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public boolean isVerifyHashes() {
        return verifyHashes;
    }

    public boolean isDeleteExtra() {
        return deleteExtra;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    /**
     * A glob pattern (java.nio PathMatcher syntax) matched against each entry's path relative to
     * the synchronised folders and against its name alone, so "*.tmp" leaves out every such file
     * and "build/cache" one folder.
     */
    public void addExclusion(String pattern) {
        exclusions.add(pattern);
    }

    public List<String> getExclusions() {
        // This is the live list, so adding to it adds exclusions to these options.
        return exclusions;
    }
}
