import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.objects.ColourObject;
import solnotra.zpe.gui.ZPEMacroEditor;

import java.util.HashMap;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.stage.Window;

/**
 * A host program whose users script its colour with macros. Run from the project's root:
 * java -cp target/zpe.jar examples/MacroEditorExample.java
 */
public class MacroEditorExample {
    public static void main(String[] args) {
        // Level 0: macros may use only commands that need no permission.
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(0);
        ColourObject colour = new ColourObject(runtime, null);
        // Macros reach this object by the id $colour, as the Orange macro does.
        colour.setId("$colour");
        HashMap<String, String> macros = new HashMap<>();
        macros.put("Orange", "$colour->_construct(\"orange\")\nprint(\"The colour is now \" & $colour)\n");

        // Only the objects in this array are handed to the editor, along with the runtime and the
        // macros.
        ZPEMacroEditor.Backend editor = ZPEMacroEditor.create(runtime, new ZPEObject[]{colour}, macros);
        editor.onSaveAsNew(code -> System.out.println("New macro:\n" + code));
        editor.onSaveExisting((name, code) -> System.out.println("Saved macro " + name + ":\n" + code));
        editor.open(null, "Orange", macros.get("Orange"));
        // Closing the editor only hides it; the example ends when no window is left.
        Platform.runLater(() -> Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            // The exit is queued once more so it does not run inside the window list's change
            // notification.
            if (Window.getWindows().isEmpty()) Platform.runLater(Platform::exit);
        }));
    }
}
