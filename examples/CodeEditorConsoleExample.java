/*
 * Opens a JavaFX window with a code editor above an interactive console, and runs the editor's
 * script as a separate Java process whose output goes to the console. The script is read before
 * the platform starts, so a missing examples/ask.yas ends main with an IOException and no window
 * opens. Inside Platform.startup the highlighting words are registered, the script runs once, the
 * Run button reruns whatever text the editor holds, and hiding the window destroys the running
 * process.
 */
import solnotra.codeeditor.CodeEditorViewFX;
import solnotra.codeeditor.CodeSyntaxModel.Style;
import solnotra.console.InteractiveConsoleFX;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * The code editor with YASS highlighting over a console that runs the script with the zpe start.
 * Run from the project's root: java -cp target/zpe.jar examples/CodeEditorConsoleExample.java
 */
public class CodeEditorConsoleExample {
    public static void main(String[] args) throws IOException {
        String script = Files.readString(Path.of("examples/ask.yas"));
        // Platform.startup starts the JavaFX toolkit and runs this block on its application
        // thread, where the controls and the stage are built.
        Platform.startup(() -> {
            CodeEditorViewFX editor = new CodeEditorViewFX();
            for (String keyword : new String[]{"if", "else", "end", "while", "for", "each", "as", "to",
                    "function", "return", "structure", "try", "catch", "new"}) {
                editor.addKeyword(keyword, Style.KEYWORD);
            }
            editor.addKeyword("print", Style.FUNCTION);
            editor.addKeyword("input", Style.FUNCTION);
            // The arrow symbol is registered like a word and given its own SPECIAL style.
            editor.addKeyword("->", Style.SPECIAL);
            // random_number is registered together with Math rather than as a plain keyword.
            editor.addContextualKeyword("Math", "random_number", Style.FUNCTION);
            editor.setText(script);

            InteractiveConsoleFX console = new InteractiveConsoleFX();
            Button run = new Button("Run");
            run.setOnAction(event -> run(console, editor.getText()));
            SplitPane panes = new SplitPane(editor.getView(), console);
            panes.setOrientation(Orientation.VERTICAL);
            BorderPane root = new BorderPane(panes);
            root.setTop(run);

            Stage stage = new Stage();
            stage.setTitle("YASS editor and console");
            stage.setScene(new Scene(root, 760, 560));
            // Destroying the process when the window hides keeps a script that is still running
            // from outliving the editor.
            stage.setOnHidden(event -> console.destroyCurrentProcess());
            stage.show();
            // The script first runs as soon as the window shows; later runs come from the button,
            // with the edited text.
            run(console, script);
        });
    }

    /**
     * Saves the code to a temporary script and runs it as java -jar target/zpe.jar script.yas.
     */
    private static void run(InteractiveConsoleFX console, String code) {
        try {
            // Each run writes a new temporary .yas file that is deleted when this JVM exits,
            // because the interpreter reads its script from a file path.
            Path file = Files.createTempFile("example", ".yas");
            file.toFile().deleteOnExit();
            Files.writeString(file, code);
            // The child process uses the java of the JVM running this example, found under
            // java.home; target/zpe.jar is resolved against the working folder, which is why the
            // example must be run from the project's root.
            String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
            console.runProcess(new ProcessBuilder(java, "-jar", "target/zpe.jar", file.toString()));
        } catch (IOException e) {
            // A failure to create or write the file is shown in the console as error output
            // instead of being thrown out of the button's handler.
            console.append("Could not run the script: " + e.getMessage() + "\n", InteractiveConsoleFX.OutputKind.ERROR);
        }
    }
}
