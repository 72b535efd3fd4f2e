package solnotra.zpe.gui;

import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.awt.Window;
import java.util.HashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The macro editor a host program opens for its users: they write YASS scripts against the
 * host's linked objects, run and validate them, and save them back to the host.
 */
public final class ZPEMacroEditor {
    /**
     * No instances; editors come only from create.
     */
    private ZPEMacroEditor() {
    }

    /**
     * What a host drives: the editor window, its view and the listeners that receive saved code.
     */
    public interface Backend {
        /**
         * The listener receives the code of a new script when the user saves it as a macro.
         */
        void onSaveAsNew(Consumer<String> listener);

        /**
         * The listener receives the name and code of an opened macro when the user saves it.
         */
        void onSaveExisting(BiConsumer<String, String> listener);

        /**
         * The action runs before each statement of a script the editor runs.
         */
        void setTraverseAction(Runnable action);

        void setDarkMode(boolean enabled);

        Window getDialogOwner();

        /**
         * The editor as a node, for hosts that place it in their own window.
         */
        javafx.scene.Node getView();

        /**
         * Shows the editor window, centred on the owner when there is one, with the named macro
         * open when a name is given.
         */
        void open(Window owner, String macroName, String macroCode);

        void dispose();

        boolean isDisplayable();
    }

    /**
     * The JavaFX editor for scripts run in the runtime. Each linked object is a script variable
     * named by its id; the saved macros, by name, are the ones the user can open.
     */
    public static Backend create(ZPERuntimeEnvironment runtime, ZPEObject[] linkedObjects, HashMap<String, String> savedMacros) {
        // Each call builds a new JavaFX editor over the runtime, linked objects and saved macros
        // it is given. The listeners for saved code are set on the returned Backend.
        return new ZPEMacroInterfaceFX(runtime, linkedObjects, savedMacros, true);
    }
}
