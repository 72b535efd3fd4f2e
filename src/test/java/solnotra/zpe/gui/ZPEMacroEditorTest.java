/*
 * Tests ZPEMacroEditor on the JavaFX thread. Each test opens an editor over a runtime with one
 * linked byte stream named $bytes and one stored macro, count, then drives the controls it finds
 * through CSS class lookups. Control changes go through FXThread.run or FXThread.call, and results
 * are read back the same way. The tests cover inserting a method by double-click and running the
 * script, validating code with a syntax error, and where the save button sends the code.
 */
package solnotra.zpe.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.FXThread;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.objects.ByteStreamObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ZPEMacroEditorTest {
    private ZPEMacroEditor.Backend backend;
    private Node view;
    private InlineCssTextArea script;

    @BeforeAll
    static void startJavaFX() {
        // The JavaFX platform must be running before any control is made.
        FXThread.start();
    }

    @BeforeEach
    void openEditor() throws Exception {
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(0);
        // Three bytes make length() print 3, and the id is the name scripts use for this object.
        ByteStreamObject bytes = new ByteStreamObject(runtime, null);
        bytes.set(new byte[]{1, 2, 3});
        bytes.setId("$bytes");
        HashMap<String, String> macros = new HashMap<>();
        macros.put("count", "print($bytes->length())\n");
        // The map holds the only macro the picker offers, so picker index 0 in the save test is
        // count.
        backend = ZPEMacroEditor.create(runtime, new ZPEObject[]{bytes}, macros);
        // The editor opens with no macro, so the code area starts as new code.
        backend.open(null, null, null);
        view = FXThread.call(backend::getView);
        script = (InlineCssTextArea) view.lookup(".zpe-code-area");
    }

    @AfterEach
    void closeEditor() {
        // Disposing after each test lets the next test build a fresh editor.
        backend.dispose();
    }

    private void click(String button) throws Exception {
        FXThread.run(() -> ((Button) view.lookup(button)).fire());
    }

    @Test
    void aDoubleClickedMethodRunsAgainstTheLinkedObjectAndPrintsToTheOutputPane() throws Exception {
        FXThread.run(() -> {
            script.replaceText("print()");
            // Offset 6 puts the caret between the parentheses of print().
            script.moveTo(6);
            ListView<?> methods = (ListView<?>) view.lookup(".macro-method-list");
            methods.getSelectionModel().select(methods.getItems().indexOf("length"));
            // A primary-button event with a click count of 2 acts as a double-click on the
            // selected length item.
            methods.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
        });
        // The call is inserted at the caret, with the object's id in front.
        assertEquals("print($bytes->length())", FXThread.call(script::getText));
        click(".macro-run-button");
        // Running the script prints the length of the three bytes into the output area.
        assertEquals("3", FXThread.call(() -> ((TextArea) view.lookup(".macro-output")).getText().trim()));
    }

    @Test
    void validateReportsTheSyntaxError() throws Exception {
        FXThread.run(() -> script.replaceText("if (1 == 1)\nprint(1)\n"));
        // The dialog waits in a nested event loop, so the click is not awaited.
        Platform.runLater(() -> ((Button) view.lookup(".macro-validate-button")).fire());
        // The lookup returns null until a window whose root is a DialogPane appears, and the test
        // then reads that dialog.
        DialogPane dialog = FXThread.await(() -> Window.getWindows().stream()
                .filter(window -> window.getScene().getRoot() instanceof DialogPane)
                .map(window -> (DialogPane) window.getScene().getRoot()).findFirst().orElse(null));
        String message = FXThread.call(dialog::getContentText);
        // Pressing OK closes the dialog, which ends its nested loop and lets the validate click
        // finish.
        FXThread.run(() -> ((Button) dialog.lookupButton(ButtonType.OK)).fire());
        assertTrue(message.startsWith("Your code is invalid.") && message.contains("Line 3: expected 'end'"), message);
    }

    @Test
    void saveHandsNewCodeToSaveAsNewAndAnOpenedMacroToSaveWithItsName() throws Exception {
        List<String> saved = new ArrayList<>();
        // onSaveAsNew receives only the code, while onSaveExisting receives the macro's name and
        // its code.
        backend.onSaveAsNew(code -> saved.add("new: " + code));
        backend.onSaveExisting((name, code) -> saved.add(name + ": " + code));
        FXThread.run(() -> script.replaceText("print(1)"));
        click(".macro-save-button");
        // Choosing count in the picker loads its code in place of print(1), so the second save
        // hands over count's own code.
        FXThread.run(() -> ((ComboBox<?>) view.lookup(".balf-macro-picker")).getSelectionModel().select(0));
        click(".macro-save-button");
        // A macro opened with code of its own keeps that code, though the picker had none for it.
        backend.open(null, "edited", "print(2)");
        click(".macro-save-button");
        // The three saves arrive in click order: new code, the picked macro, then the opened one.
        assertEquals(List.of("new: print(1)", "count: print($bytes->length())\n", "edited: print(2)"), saved);
    }
}
