package solnotra.zsync;

import java.util.ArrayList;
import java.util.List;

/**
 * What one synchronisation did (or, in a dry run, would do): a count of each kind of action, the
 * bytes copied, and every action in the order it was taken. Skipped files are only counted.
 */
public class SynchronisationResult {

    private final List<Action> actions = new ArrayList<>();
    private int directoriesCreated;
    private int filesCopied;
    private int filesUpdated;
    private int filesDeleted;
    private int filesSkipped;
    private int failures;
    private long bytesCopied;

    void add(Action action) {
        actions.add(action);
        // Each Type has a case here. A new Type would be listed but counted nowhere.
        switch (action.getType()) {
            case CREATE -> directoriesCreated++;
            case COPY -> filesCopied++;
            case UPDATE -> filesUpdated++;
            case DELETE -> filesDeleted++;
            case FAILURE -> failures++;
        }
    }

    /**
     * Skips are counted but never listed as actions.
     */
    void skip() {
        filesSkipped++;
    }

    void addBytes(long bytes) {
        // A long, so totals beyond about 2 GiB do not overflow.
        bytesCopied += bytes;
    }

    /**
     * The live list, in the order the actions were taken.
     */
    public List<Action> getActions() {
        return actions;
    }

    public int getDirectoriesCreated() {
        return directoriesCreated;
    }

    public int getFilesCopied() {
        return filesCopied;
    }

    public int getFilesUpdated() {
        return filesUpdated;
    }

    public int getFilesDeleted() {
        return filesDeleted;
    }

    public int getFilesSkipped() {
        return filesSkipped;
    }

    public int getFailures() {
        return failures;
    }

    public long getBytesCopied() {
        return bytesCopied;
    }

    /**
     * One action on one path, relative to the synchronised folders.
     */
    public static final class Action {

        /**
         * The kinds of action, each with the words its message begins with when it is taken and
         * when a dry run only reports it.
         */
        public enum Type {
            CREATE("Created folder", "Would create folder"),
            COPY("Copied", "Would copy"),
            UPDATE("Updated", "Would update"),
            DELETE("Deleted", "Would delete"),
            /**
             * Both words are the same, so a failure reads alike in a dry run and a real one.
             */
            FAILURE("Could not synchronise", "Could not synchronise");

            private final String taken;
            private final String planned;

            Type(String taken, String planned) {
                this.taken = taken;
                this.planned = planned;
            }
        }

        private final Type type;
        private final String path;
        private final String message;

        Action(Type type, String path, boolean dryRun, String detail) {
            this.type = type;
            this.path = path;
            // A dry-run COPY of a/b.txt with no detail reads "Would copy a/b.txt". A FAILURE with
            // the detail "denied" reads "Could not synchronise a/b.txt: denied" either way.
            this.message = (dryRun ? type.planned : type.taken) + " " + path + (detail == null ? "" : ": " + detail);
        }

        public Type getType() {
            return type;
        }

        public String getPath() {
            return path;
        }

        public String getMessage() {
            return message;
        }
    }
}
