/*
 * Drives the code editor view on the JavaFX thread through FXThread and shows it in a real window
 * before acting on it. The first test sets text and waits for highlighting to arrive, checks that
 * each kind of token gets its own style, and then checks undo and redo. The second fires key
 * events at the underlying text area so that an auto-completion rule expands a trigger word into a
 * template, and then steps through its placeholders.
 */
package solnotra.codeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.FXThread;

import java.util.Set;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.Test;

class CodeEditorViewFXTest {
    @Test
    void editsUndoRedoAndHighlightsTheText() throws Exception {
        FXThread.start();
        // Built through FXThread.call so that construction happens on the JavaFX thread, like the
        // window work that follows.
        CodeEditorViewFX editor = FXThread.call(CodeEditorViewFX::new);
        InlineCssTextArea area = editor.getEditor();
        Stage stage = FXThread.call(() -> {
            Stage window = new Stage();
            window.setScene(new Scene((Parent) editor.getView(), 400, 300));
            window.show();
            // The keyword is added before the text is set, so the highlighting pass that the text
            // triggers already knows "end".
            editor.addKeyword("end", CodeSyntaxModel.Style.KEYWORD);
            editor.setText("$a = \"x\" // c\nend");
            return window;
        });
        assertEquals("$a = \"x\" // c\nend", FXThread.call(editor::getText));
        // Highlighting is done off the FX thread and applied a few pulses later.
        String keyword = FXThread.await(() -> area.getStyleOfChar(15).contains("bold") ? area.getStyleOfChar(15) : null);
        // In "$a = \"x\" // c\nend", index 1 is the a of $a, index 3 is =, index 6 is the x inside
        // the quotes, index 10 is the second slash and index 15 is the n of end.
        FXThread.run(() -> {
            String variable = area.getStyleOfChar(1);
            String string = area.getStyleOfChar(6);
            String comment = area.getStyleOfChar(10);
            assertTrue(comment.contains("italic"), comment);
            // Five distinct style strings for the variable, string, comment, keyword and plain =
            // prove that no two token kinds share a style.
            assertEquals(5, Set.of(variable, string, comment, keyword, area.getStyleOfChar(3)).size());
            // A single undo after the one setText brings back the empty text, so the whole text
            // counts as one undoable edit.
            editor.undo();
            assertEquals("", editor.getText());
            editor.redo();
            assertEquals("$a = \"x\" // c\nend", editor.getText());
            stage.close();
        });
    }

    @Test
    void enterAfterTheLastPlaceholderInsertsANewline() throws Exception {
        FXThread.start();
        CodeEditorViewFX editor = FXThread.call(CodeEditorViewFX::new);
        InlineCssTextArea area = editor.getEditor();
        // Each event is built once and then retargeted with copyFor every time it is fired, so
        // each delivery has the area as its source and target.
        KeyEvent enter = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false);
        KeyEvent tab = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, false, false, false, false);
        String text = FXThread.call(() -> {
            Stage window = new Stage();
            window.setScene(new Scene((Parent) editor.getView(), 400, 300));
            window.show();
            editor.addAutoCompletionRule("fn", "function ${name}(${args})\nend function", 9);
            area.replaceText("fn");
            // Puts the caret at 2, just after "fn", so the Enter below sees the trigger word
            // before the caret and expands it.
            area.moveTo(2);
            area.fireEvent(enter.copyFor(area, area));
            // The name placeholder is typed over, Tab goes on to the arguments one, which is left
            // as it is.
            area.replaceSelection("go");
            area.fireEvent(tab.copyFor(area, area));
            assertEquals("args", area.getSelectedText());
            // Once the last placeholder has been passed, the caret is moved to the end, and Enter
            // there is expected to insert a plain newline.
            area.moveTo(area.getLength());
            area.fireEvent(enter.copyFor(area, area));
            window.close();
            return area.getText();
        });
        // The placeholder markup is gone, the name has been replaced by the typed "go", args stays
        // as its own text, and the last Enter has added the final newline.
        assertEquals("function go(args)\nend function\n", text);
    }
}
