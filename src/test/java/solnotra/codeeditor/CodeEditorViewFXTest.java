package solnotra.codeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import solnotra.FXThread;

import java.util.Set;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.fxmisc.richtext.InlineCssTextArea;
import org.junit.jupiter.api.Test;

class CodeEditorViewFXTest {
    @Test
    void editsUndoRedoAndHighlightsTheText() throws Exception {
        FXThread.start();
        CodeEditorViewFX editor = FXThread.call(CodeEditorViewFX::new);
        InlineCssTextArea area = editor.getEditor();
        Stage stage = FXThread.call(() -> {
            Stage window = new Stage();
            window.setScene(new Scene((Parent) editor.getView(), 400, 300));
            window.show();
            editor.addKeyword("end", CodeSyntaxModel.Style.KEYWORD);
            editor.setText("$a = \"x\" // c\nend");
            return window;
        });
        assertEquals("$a = \"x\" // c\nend", FXThread.call(editor::getText));
        // Highlighting is done off the FX thread and applied a few pulses later.
        String keyword = FXThread.await(() -> area.getStyleOfChar(15).contains("bold") ? area.getStyleOfChar(15) : null);
        FXThread.run(() -> {
            String variable = area.getStyleOfChar(1);
            String string = area.getStyleOfChar(6);
            String comment = area.getStyleOfChar(10);
            assertTrue(comment.contains("italic"), comment);
            assertEquals(5, Set.of(variable, string, comment, keyword, area.getStyleOfChar(3)).size());
            editor.undo();
            assertEquals("", editor.getText());
            editor.redo();
            assertEquals("$a = \"x\" // c\nend", editor.getText());
            stage.close();
        });
    }
}
