/*
 * Exposes directory synchronisation to scripts as a structure whose native commands share
 * per-instance state. The constructor command stores the source and destination paths, and the
 * options command merges flags and exclusions into one options object. Preview, synchronise and
 * changes each run the engine on a fresh copy of those options with the dry-run flag set for that
 * call alone. Results come back either as a structure of counters plus a change list, or as the
 * change list only. A run before both paths are set raises a runtime exception.
 */
package solnotra.zpe.core.objects;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.core.ZPEVariable;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEBoolean;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;
import solnotra.zpe.core.types.ZPENumber;
import solnotra.zpe.core.types.ZPEString;
import solnotra.zsync.SynchronisationOptions;
import solnotra.zsync.SynchronisationResult;
import solnotra.zsync.ZSync;

import java.nio.file.Path;
import java.util.Map;

/**
 * A native object that exposes ZSync directory synchronisation to scripts.
 */
public final class ZSyncObject extends ZPEStructure {

    private static final long serialVersionUID = 1L;
    /**
     * One command table, built once and returned for every instance; each command reaches its
     * target through the parent argument and casts it to this class, so the commands themselves
     * hold no state.
     */
    private static final Map<String, ZPEVariable> METHODS = createNativeMethods(
            new ConstructCommand(), new PreviewCommand(), new SynchroniseCommand(), new ChangesCommand(),
            new OptionsCommand(), new SourceCommand(), new DestinationCommand());

    /**
     * Accumulates settings across options calls; no code in this class removes an exclusion, so
     * repeated calls only add to the list. Runs never modify it because they work on a copy.
     */
    private final SynchronisationOptions options = new SynchronisationOptions();
    /**
     * Both paths stay null until the constructor command calls configure, and run rejects a null
     * in either.
     */
    private String source;
    private String destination;

    public ZSyncObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper parent) {
        super(runtime, parent, "ZSync");
    }

    @Override
    protected Map<String, ZPEVariable> getStaticNativeMethods() {
        return METHODS;
    }

    /**
     * Stores the strings unchecked; they are turned into paths only when a run starts, so a
     * malformed path fails there.
     */
    public void configure(String source, String destination) {
        this.source = source;
        this.destination = destination;
    }

    public void setOptions(ZPEMap map) {
        applyOptions(map);
    }

    /**
     * Copying first keeps the per-call dry-run flag off the shared options: a preview followed by
     * synchronise still writes, because the second copy gets dry-run false. Path.of can throw
     * InvalidPathException, an IllegalArgumentException, so bad paths land in the same catch and
     * reach the script as a ZPERuntimeException carrying only the message.
     */
    private SynchronisationResult run(boolean preview) {
        if (source == null || destination == null) {
            throw new ZPERuntimeException("ZSync requires a source and destination directory.");
        }
        SynchronisationOptions runOptions = copyOptions();
        runOptions.setDryRun(preview);
        try {
            return ZSync.synchronise(Path.of(source), Path.of(destination), runOptions);
        } catch (java.io.IOException | IllegalArgumentException exception) {
            throw new ZPERuntimeException("ZSync failed: " + exception.getMessage());
        }
    }

    /**
     * Carries over hash verification, deletion of extra files, verbosity and every exclusion;
     * dry-run is left for run to set.
     */
    private SynchronisationOptions copyOptions() {
        SynchronisationOptions copy = new SynchronisationOptions()
                .setVerifyHashes(options.isVerifyHashes())
                .setDeleteExtra(options.isDeleteExtra())
                .setVerbose(options.isVerbose());
        for (String exclusion : options.getExclusions()) {
            copy.addExclusion(exclusion);
        }
        return copy;
    }

    /**
     * The preview flag is inferred from action messages, not from the run mode: it is true only if
     * some message starts with "Would ", so a dry run that finds nothing to change reports false.
     */
    private ZPEStructure result(SynchronisationResult value) {
        ZPEStructure output = new ZPEStructure(getRuntime(), this, "SynchronisationResult");
        output.addProperty("preview", new ZPEBoolean(value.getActions().stream().anyMatch(a -> a.getMessage().startsWith("Would "))), PUBLIC);
        output.addProperty("directories_created", null, PUBLIC);
        output.addProperty("copied", null, PUBLIC);
        output.addProperty("updated", null, PUBLIC);
        output.addProperty("deleted", null, PUBLIC);
        output.addProperty("skipped", null, PUBLIC);
        output.addProperty("failures", null, PUBLIC);
        output.addProperty("copied_bytes", null, PUBLIC);
        output.addProperty("changes", null, PUBLIC);
        // Counts are wrapped as script numbers in the same order the fields were declared above.
        output.setProperty("directories_created", new ZPENumber(value.getDirectoriesCreated()));
        output.setProperty("copied", new ZPENumber(value.getFilesCopied()));
        output.setProperty("updated", new ZPENumber(value.getFilesUpdated()));
        output.setProperty("deleted", new ZPENumber(value.getFilesDeleted()));
        output.setProperty("skipped", new ZPENumber(value.getFilesSkipped()));
        output.setProperty("failures", new ZPENumber(value.getFailures()));
        output.setProperty("copied_bytes", new ZPENumber(value.getBytesCopied()));
        output.setProperty("changes", actions(value));
        return output;
    }

    /**
     * Builds one map per action, keeping the engine's order, with the type lower-cased and a null
     * message turned into an empty string so scripts always see three string entries.
     */
    private ZPEList actions(SynchronisationResult value) {
        ZPEList output = new ZPEList();
        for (SynchronisationResult.Action action : value.getActions()) {
            ZPEMap item = new ZPEMap();
            item.put(new ZPEString("type"), new ZPEString(action.getType().toString().toLowerCase()));
            item.put(new ZPEString("path"), new ZPEString(action.getPath()));
            item.put(new ZPEString("message"), new ZPEString(action.getMessage() == null ? "" : action.getMessage()));
            output.add(item);
        }
        return output;
    }

    /**
     * Keys and values are compared by their string forms. A value enables a flag only if it is
     * "true" in any case or exactly "1"; "yes", "0" or a missing value disable it, so {"delete":
     * "yes"} turns deletion off. Unknown keys are ignored, and a null map changes nothing.
     */
    private void applyOptions(ZPEMap map) {
        if (map == null) {
            return;
        }
        for (Map.Entry<ZPEType, ZPEType> entry : map.entrySet()) {
            String key = entry.getKey().toString();
            String value = entry.getValue() == null ? "" : entry.getValue().toString();
            boolean enabled = "true".equalsIgnoreCase(value) || "1".equals(value);
            switch (key) {
                case "verify", "verify_hashes" -> options.setVerifyHashes(enabled);
                case "delete", "delete_extra" -> options.setDeleteExtra(enabled);
                case "verbose" -> options.setVerbose(enabled);
                case "exclude", "exclusions" -> {
                    // A list adds each element's string form as a separate exclusion; a scalar
                    // adds one exclusion unless its string is empty.
                    if (entry.getValue() instanceof ZPEList) {
                        for (ZPEType pattern : (ZPEList) entry.getValue()) {
                            options.addExclusion(pattern.toString());
                        }
                    } else if (!value.isEmpty()) {
                        options.addExclusion(value);
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Base for every command, giving all of them permission level 4 and the same one-entry
     * return-type array.
     */
    private abstract static class Method implements ZPEObjectNativeMethod {

        @Override
        public int getRequiredPermissionLevel() {
            return 4;
        }

        @Override
        public byte[] returnTypes() {
            return new byte[]{118};
        }
    }

    private static final class ConstructCommand extends Method {

        public String[] getParameterNames() {
            return new String[]{"source", "destination"};
        }

        public String[] getParameterTypes() {
            return new String[]{"string", "string"};
        }

        public String getName() {
            return "_construct";
        }

        /**
         * Both parameters are converted with toString and the instance itself is returned, so the
         * constructor call yields the configured object.
         */
        public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ZSyncObject sync = (ZSyncObject) parent;
            sync.configure(parameters.get("source").toString(), parameters.get("destination").toString());
            return sync;
        }
    }

    private static final class PreviewCommand extends Method {

        public String[] getParameterNames() {
            return new String[0];
        }

        public String[] getParameterTypes() {
            return new String[0];
        }

        public String getName() {
            return "preview";
        }

        /**
         * Dry run returning the full result structure, counters included.
         */
        public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ZSyncObject sync = (ZSyncObject) parent;
            return sync.result(sync.run(true));
        }
    }

    private static final class SynchroniseCommand extends Method {

        public String[] getParameterNames() {
            return new String[0];
        }

        public String[] getParameterTypes() {
            return new String[0];
        }

        public String getName() {
            return "synchronise";
        }

        /**
         * The only command that runs without dry-run and so changes the destination.
         */
        public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ZSyncObject sync = (ZSyncObject) parent;
            return sync.result(sync.run(false));
        }
    }

    private static final class ChangesCommand extends Method {

        public String[] getParameterNames() {
            return new String[0];
        }

        public String[] getParameterTypes() {
            return new String[0];
        }

        public String getName() {
            return "changes";
        }

        /**
         * Dry run like preview, but returns just the change list without the counters.
         */
        public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ZSyncObject sync = (ZSyncObject) parent;
            return sync.actions(sync.run(true));
        }
    }

    private static final class OptionsCommand extends Method {

        public String[] getParameterNames() {
            return new String[]{"options"};
        }

        public String[] getParameterTypes() {
            return new String[]{"map"};
        }

        public String getName() {
            return "options";
        }

        /**
         * Merges into the existing options rather than replacing them, then reports true once the
         * merge finishes.
         */
        public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
            ZSyncObject sync = (ZSyncObject) parent;
            sync.applyOptions((ZPEMap) parameters.get("options"));
            return new ZPEBoolean(true);
        }
    }

    private static final class SourceCommand extends Method {

        public String[] getParameterNames() {
            return new String[0];
        }

        public String[] getParameterTypes() {
            return new String[0];
        }

        public String getName() {
            return "source";
        }

        public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
            // Gives an empty string rather than null before the constructor command has run;
            // destination below does the same.
            return new ZPEString(((ZSyncObject) parent).source == null ? "" : ((ZSyncObject) parent).source);
        }
    }

    private static final class DestinationCommand extends Method {

        public String[] getParameterNames() {
            return new String[0];
        }

        public String[] getParameterTypes() {
            return new String[0];
        }

        public String getName() {
            return "destination";
        }

        public ZPEType run(java.util.HashMap<String, ZPEType> parameters, ZPEObject parent) {
            return new ZPEString(((ZSyncObject) parent).destination == null ? "" : ((ZSyncObject) parent).destination);
        }
    }
}
