/*
 * Provides a JavaFX window for writing, running, validating and saving macro scripts against a
 * shared runtime environment. The window holds a code editor, an output pane, an explorer of
 * linked objects, a macro picker and menus. Executing passes the editor text to the interpreter
 * with each linked object bound as a variable under its id. Saving hands the text to registered
 * listeners, and `currentMacro` decides which set of listeners receives it. UI work is routed onto
 * the JavaFX thread through `onFX`. From the moment the view is built until `dispose`, the
 * runtime's output is redirected into the output pane.
 */
package solnotra.zpe.gui;

import solnotra.codeeditor.CodeEditorViewFX;
import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.exceptions.BreakPointHalt;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ExitHalt;
import solnotra.zpe.core.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.core.interfaces.ZPEType;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.FileChooser;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;

/**
 * Implements the editor backend; callers register save listeners, then call `open` or `getView` to
 * show the UI, and `dispose` when done.
 */
final class ZPEMacroInterfaceFX implements ZPEMacroEditor.Backend {
    /**
     * Shared by all instances so that JavaFX startup is attempted only by the first constructor
     * that runs.
     */
    private static final AtomicBoolean FX_STARTED = new AtomicBoolean();
    /**
     * Toggled on the macro picker, its popup list and its cells so that stylesheets can switch to
     * dark rules.
     */
    private static final PseudoClass DARK = PseudoClass.getPseudoClass("dark");
    /**
     * Used both as the starting editor text and as the text `newScript` resets to.
     */
    private static final String INITIAL_TEXT = "// ZPE Macro Scripting Interface\n\n";
    private static final String ACCENT = "#634894";

    private final ZPERuntimeEnvironment environment;
    private final ZPEObject[] linkedObjects;
    private final HashMap<String, String> availableMacros;
    private final List<Consumer<String>> saveAsNewListeners = new ArrayList<>();
    private final List<BiConsumer<String, String>> saveListeners = new ArrayList<>();
    private Stage stage;
    private BorderPane view; private CodeEditorViewFX editor; private StackPane editorHost;
    /**
     * Read by the editor accessors whenever no editor has been built yet; `setEditorText` keeps
     * `editorSnapshot` in step with the editor.
     */
    private volatile String editorSnapshot = INITIAL_TEXT; private volatile String selectionSnapshot = ""; private volatile int caretSnapshot;
    /**
     * Set while a script is being interpreted, so a second Run or F5 press during a run is
     * ignored.
     */
    private final AtomicBoolean executionRunning = new AtomicBoolean();
    /**
     * A null `currentMacro` means the text is not tied to a named macro, so saving goes to the
     * save-as-new listeners instead of the save-existing ones.
     */
    private TextArea output; private ComboBox<String> macroPicker; private ListView<String> macroPickerPopupList; private String currentMacro; private volatile boolean disposed;
    /**
     * When `selfStyle` is true, every control gets inline styles; otherwise the look comes from
     * style classes and `styleVisibleMenuPopups`. `runtimeOut` keeps the runtime's original stream
     * so `dispose` can restore it.
     */
    private final boolean selfStyle; private volatile boolean darkMode; private PrintStream runtimeOut;

    /**
     * Copies the linked-object array and the macro map, treating null as empty, so later changes
     * to the caller's array or map do not reach this editor. No UI is built here; only the toolkit
     * is started.
     */
    ZPEMacroInterfaceFX(ZPERuntimeEnvironment environment, ZPEObject[] linkedObjects, HashMap<String, String> existingMacros, boolean selfStyle) {
        this.selfStyle = selfStyle;
        this.environment = Objects.requireNonNull(environment, "runtime");
        this.linkedObjects = linkedObjects == null ? new ZPEObject[0] : linkedObjects.clone();
        this.availableMacros = existingMacros == null ? new HashMap<>() : new HashMap<>(existingMacros);
        ensureJavaFX();
    }

    private static void ensureJavaFX() {
        // `compareAndSet` lets only the first caller through; every later call returns at once.
        if (!FX_STARTED.compareAndSet(false, true)) return;
        // `Platform.startup` throws `IllegalStateException` when the toolkit is already running,
        // for example when the host application launched JavaFX itself. Both paths turn off
        // implicit exit, so hiding the last window does not shut the toolkit down.
        try { Platform.startup(() -> Platform.setImplicitExit(false)); }
        catch (IllegalStateException alreadyStarted) { Platform.setImplicitExit(false); }
    }

    /**
     * Runs the action inline on the FX thread and queues it otherwise, so calls from other threads
     * return before the action has run.
     */
    private static void onFX(Runnable action) {
        if (Platform.isFxApplicationThread()) action.run();
        else Platform.runLater(action);
    }

    /**
     * Null listeners are dropped; the others are called in the order they were registered.
     */
    @Override public void onSaveAsNew(Consumer<String> listener) { if (listener != null) saveAsNewListeners.add(listener); }
    @Override public void onSaveExisting(BiConsumer<String, String> listener) { if (listener != null) saveListeners.add(listener); }
    @Override public void setTraverseAction(Runnable action) { environment.setTraverseAction(action); }
    /**
     * Stores the flag before queuing the UI updates, so any picker cells created later read the
     * new value. Existing cells are reached through their style-class lookup.
     */
    @Override public void setDarkMode(boolean enabled) { darkMode = enabled; onFX(() -> { if (macroPicker != null) macroPicker.pseudoClassStateChanged(DARK, enabled); if (macroPickerPopupList != null) { macroPickerPopupList.pseudoClassStateChanged(DARK, enabled); for (Node cell : macroPickerPopupList.lookupAll(".balf-combo-popup-cell")) cell.pseudoClassStateChanged(DARK, enabled); } }); onFX(() -> { if (editor != null) editor.setDarkMode(enabled); }); }
    @Override public Window getDialogOwner() { return null; }
    /**
     * Builds the view lazily; the first call also redirects runtime output into the output pane.
     */
    @Override public Node getView() { if (view == null) buildView(); return view; }

    /**
     * Builds the stage on the first call, and loads a macro only when a name is given.
     * `Math.max(0, …)` stops a stage that is larger than its owner from being placed left of or
     * above the owner's origin. For an owner at x=100 with width 800 and a stage width of 1120,
     * (800−1120)/2 = −160, which is clamped to 0, so x=100.
     */
    @Override public void open(Window owner, String macroName, String macroCode) {
        onFX(() -> {
            if (stage == null) buildStage();
            if (macroName != null) openMacro(macroName, macroCode);
            if (owner != null) {
                stage.setX(owner.getX() + Math.max(0, (owner.getWidth() - stage.getWidth()) / 2.0));
                stage.setY(owner.getY() + Math.max(0, (owner.getHeight() - stage.getHeight()) / 2.0));
            }
            // Un-iconifying and bringing the stage to the front makes a second `open` on a
            // minimised or hidden window visible again.
            stage.show(); stage.setIconified(false); stage.toFront(); stage.requestFocus();
            focusEditor();
        });
    }

    /**
     * Sets `disposed` at once, so `isDisplayable` reports false even before the queued close has
     * run. It then closes the stage and gives the runtime back the output stream captured in
     * `buildView`.
     */
    @Override public void dispose() { disposed = true; onFX(() -> { if (stage != null) stage.close(); stage = null; if (runtimeOut != null) environment.setOut(runtimeOut); }); }
    @Override public boolean isDisplayable() { return !disposed; }

    private void buildStage() {
        stage = new Stage();
        stage.setTitle("ZPE Macro Interface Editor — JavaFX");
        stage.setMinWidth(900); stage.setMinHeight(620);
        stage.setWidth(1120); stage.setHeight(760);
        // Consumes the close request and hides the window instead, so the stage, view and editor
        // contents survive until the next `open`.
        stage.setOnCloseRequest(event -> { event.consume(); stage.hide(); });
        // Reuses a view already built by `getView`, so the redirect and the controls are created
        // only once.
        if (view == null) buildView();
        Scene scene = new Scene(view);
        stage.setScene(scene);
    }

    private void buildView() {
        // The editor must be created first, and `output` before `createWorkspace`, because the
        // workspace places `editorHost` and `output` directly and the Edit menu actions call
        // `editor`.
        createCodeEditor();
        output = new TextArea(); output.getStyleClass().add("macro-output");
        output.setEditable(false); output.setWrapText(true);
        if (selfStyle) output.setStyle("-fx-font-family: 'SF Mono','Consolas','Courier New'; -fx-font-size: 12px;-fx-control-inner-background: white;");
        // Every print from the shared runtime now goes to this output pane, not only output from
        // macros run here, until dispose() gives the runtime its own output again.
        runtimeOut = environment.getOut();
        // Autoflush is on, so each `println` reaches the output pane without an explicit flush.
        environment.setOut(new PrintStream(new FXOutputStream(output), true));
        view = new BorderPane(); view.getStyleClass().add("macro-editor-root"); if (selfStyle) view.setStyle("-fx-background-color: #f5f5f7; -fx-font-family: system;");
        // The menu bar sits above the header row, and both are stacked in one VBox at the top.
        VBox top = new VBox(createMenuBar(), createHeader()); view.setTop(top);
        view.setCenter(createWorkspace());
        Label footer = new Label("© Alex Morgan 2015 – 2026"); footer.setMaxWidth(Double.MAX_VALUE); footer.setAlignment(Pos.CENTER); footer.getStyleClass().add("macro-footer"); if (selfStyle) footer.setStyle("-fx-text-fill: #77777f; -fx-padding: 8 4 9 4; -fx-font-size: 11px;");
        view.setBottom(footer);
    }

    /**
     * Builds the code editor with the current dark-mode flag and wraps it in a host pane that can
     * grow to fill the script card.
     */
    private void createCodeEditor() {
        editor = new CodeEditorViewFX();
        editor.setFontSize(14);
        editor.setWordWrap(true);
        editor.setText(INITIAL_TEXT);
        editor.setDarkMode(darkMode);

        // The StackPane lets the editor's view stretch; the minimum size keeps the editor usable
        // when the split panes are dragged small.
        editorHost = new StackPane(editor.getView());
        editorHost.setMinSize(320, 240);
        editorHost.setPrefSize(840, 480);
        editorHost.getStyleClass().add("macro-code-editor-host"); if (selfStyle) editorHost.setStyle("-fx-background-color: white; -fx-border-color: transparent;");
        editorHost.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        focusEditor();
    }
    /**
     * The three accessors read the live editor when it exists and fall back to the snapshot fields
     * otherwise.
     */
    private String editorText() { return editor == null ? editorSnapshot : editor.getText(); }

    private String selectedEditorText() { return editor == null ? selectionSnapshot : editor.getSelectedText(); }

    private int editorCaret() { return editor == null ? caretSnapshot : editor.getCaretPosition(); }

    /**
     * Null is stored as empty text, both in the editor and in the snapshot, so later reads never
     * return null.
     */
    private void setEditorText(String text) {
        if (editor != null) editor.setText(text == null ? "" : text);
        editorSnapshot = text == null ? "" : text;
    }

    private void focusEditor() { if (editor != null) editor.requestFocus(); }

    /**
     * Rebuilds the whole text around the selection and puts the caret after the insertion. For
     * "abcd" with selection 1–3 and text "XY", the result is "aXYd" with the caret at 3. With an
     * empty selection this is a plain insert at the caret.
     */
    private void replaceSelection(String text) {
        if (editor == null) return;
        IndexRange selection = editor.getSelection();
        String source = editor.getText();
        editor.setText(source.substring(0, selection.getStart()) + text + source.substring(selection.getEnd()));
        editor.setCaretPosition(selection.getStart() + text.length());
    }

    // Selects through the editor's underlying text control if it exposes one; otherwise just moves the caret.
    private void selectEditorRange(int start, int end) {
        if (editor == null) return;
        try {
            // `getMethod` finds only public methods, so a non-public `getEditor` or `selectRange`
            // also falls back to moving the caret to `end`.
            Object textArea = editor.getClass().getMethod("getEditor").invoke(editor);
            textArea.getClass().getMethod("selectRange", int.class, int.class).invoke(textArea, start, end);
        } catch (ReflectiveOperationException ignored) {
            editor.setCaretPosition(end);
        }
    }

    private MenuBar createMenuBar() {
        MenuBar bar = new MenuBar();
        bar.getStyleClass().add("macro-menu-bar");
        // A rounded clip with an arc of 32, bound to the bar's width and height, keeps the corners
        // rounded as the window resizes.
        Rectangle menuClip = new Rectangle();
        menuClip.setArcWidth(32);
        menuClip.setArcHeight(32);
        menuClip.widthProperty().bind(bar.widthProperty());
        menuClip.heightProperty().bind(bar.heightProperty());
        bar.setClip(menuClip);
        Menu file = new Menu("File");
        // The single-key overload adds the platform shortcut modifier, so N becomes Ctrl+N or
        // Cmd+N.
        MenuItem fresh = item("New", KeyCode.N, this::newScript);
        MenuItem open = item("Open…", KeyCode.O, this::openFile);
        MenuItem saveFile = item("Save As…", KeyCode.S, this::saveFile);
        file.getItems().addAll(fresh, new SeparatorMenuItem(), open, saveFile);

        Menu edit = new Menu("Edit");
        // These lambdas call `editor` directly; this holds because `buildView` creates the editor
        // before the menu bar.
        edit.getItems().addAll(item("Undo", KeyCode.Z, () -> editor.undo()),
                item("Redo", new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN, KeyCombination.SHIFT_DOWN), () -> editor.redo()),
                new SeparatorMenuItem(),
                item("Cut", KeyCode.X, () -> editor.cut()),
                item("Copy", KeyCode.C, () -> editor.copy()),
                item("Paste", KeyCode.V, () -> editor.paste()),
                new SeparatorMenuItem(),
                item("Find…", KeyCode.F, this::find),
                item("Replace…", KeyCode.H, this::replace),
                item("Select All", KeyCode.A, () -> editor.selectAll()));

        Menu macros = new Menu("Macros");
        MenuItem saveMacro = new MenuItem("Save Macro");
        saveMacro.setOnAction(event -> publishMacro());
        Menu existing = new Menu("Open Existing Macro");
        // Builds one item per macro, sorted by name, from `availableMacros` as it stands when the
        // view is built.
        availableMacros.keySet().stream().sorted().forEach(name -> {
            MenuItem macro = new MenuItem(name);
            macro.setOnAction(event -> openMacro(name, availableMacros.get(name)));
            existing.getItems().add(macro);
        });
        macros.getItems().addAll(saveMacro, existing);
        // The submenu is disabled when no macros were supplied, rather than being shown empty.
        existing.setDisable(existing.getItems().isEmpty());

        Menu script = new Menu("Script");
        // Validate is added without an accelerator, and its action is set through index 2 because
        // the separator occupies index 1.
        script.getItems().addAll(item("Execute", KeyCode.F5, this::executeCode), new SeparatorMenuItem(), new MenuItem("Validate Script"));
        script.getItems().get(2).setOnAction(event -> validateScript());
        // Without self-styling, each menu restyles its popup through `runLater`, which runs after
        // the showing event has been handled.
        if (!selfStyle) for (Menu menu : List.of(file, edit, macros, script)) menu.setOnShowing(event -> Platform.runLater(this::styleVisibleMenuPopups));
        bar.getMenus().addAll(file, edit, macros, script);
        return bar;
    }

    private void styleVisibleMenuPopups() {
        // A null stylesheet means the resource is not on the classpath; the style classes are
        // still added without it.
        String stylesheet = getClass().getResource("/solnotra/balflaf_fx/balflaf_fx.css") == null ? null : getClass().getResource("/solnotra/balflaf_fx/balflaf_fx.css").toExternalForm();
        for (javafx.stage.Window window : javafx.stage.Window.getWindows()) {
            // Scans every open window, but only showing popups that have a scene.
            if (!(window instanceof PopupWindow popup) || !popup.isShowing() || popup.getScene() == null) continue;
            Parent root = popup.getScene().getRoot();
            for (Node node : root.lookupAll(".context-menu")) {
                // The check keeps the light class from being added twice. The dark class is
                // removed and then re-added only in dark mode, so it always matches the current
                // flag.
                if (!node.getStyleClass().contains("jb-glass-menu")) node.getStyleClass().add("jb-glass-menu");
                node.getStyleClass().remove("jb-glass-menu-dark"); if (darkMode) node.getStyleClass().add("jb-glass-menu-dark");
                if (stylesheet != null && !popup.getScene().getStylesheets().contains(stylesheet)) popup.getScene().getStylesheets().add(stylesheet);
            }
        }
    }

    /**
     * Both overloads wire the accelerator and run the action on selection, discarding the event.
     */
    private MenuItem item(String name, KeyCode key, Runnable action) {
        return item(name, new KeyCodeCombination(key, KeyCombination.SHORTCUT_DOWN), action);
    }

    private MenuItem item(String name, KeyCodeCombination accelerator, Runnable action) {
        MenuItem item = new MenuItem(name);
        item.setAccelerator(accelerator);
        item.setOnAction(event -> action.run());
        return item;
    }

    private HBox createHeader() {
        Label title = new Label("Macro Script"); title.getStyleClass().add("macro-title"); if (selfStyle) title.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #333338;");
        Label subtitle = new Label("Write, test and save this application's automation"); subtitle.getStyleClass().add("macro-subtitle"); if (selfStyle) subtitle.setStyle("-fx-font-size: 12px; -fx-text-fill: #707078;");
        // Without self-styling, the titles are hidden and unmanaged, so they take no space in the
        // header.
        VBox titles = new VBox(2, title, subtitle); titles.setVisible(selfStyle); titles.setManaged(selfStyle);

        macroPicker = new ComboBox<>(); macroPicker.getStyleClass().addAll("balf-macro-picker", "balf-combo-box"); macroPicker.pseudoClassStateChanged(DARK, darkMode);
        // The factory is called by the popup list when it creates cells, which is how
        // `macroPickerPopupList` gets the reference `setDarkMode` needs later.
        macroPicker.setCellFactory(list -> {
            macroPickerPopupList = list;
            if (!list.getStyleClass().contains("balf-combo-popup-list")) list.getStyleClass().add("balf-combo-popup-list");
            list.pseudoClassStateChanged(DARK, darkMode);
            return new ListCell<>() {
                { getStyleClass().add("balf-combo-popup-cell"); pseudoClassStateChanged(DARK, darkMode); }
                @Override protected void updateItem(String item, boolean empty) { super.updateItem(item, empty); setText(empty || item == null ? null : item); setGraphic(null); pseudoClassStateChanged(DARK, darkMode); }
            };
        });
        macroPicker.setPromptText("Open existing macro…");
        macroPicker.setItems(FXCollections.observableArrayList(availableMacros.keySet().stream().sorted().collect(Collectors.toList())));
        // Choosing the macro that is already open does nothing, so unsaved edits are not
        // overwritten by reloading it.
        macroPicker.setOnAction(event -> { String selected = macroPicker.getValue(); if (selected != null && !selected.equals(currentMacro)) openMacro(selected, availableMacros.get(selected)); });
        // With no macros the picker is both hidden and unmanaged, so the spacer closes the gap.
        macroPicker.setVisible(!availableMacros.isEmpty());
        macroPicker.setManaged(!availableMacros.isEmpty());

        Button run = actionButton("▶  Run", "#238050", this::executeCode);
        Button validate = actionButton("✓  Validate", "#e8e7ec", this::validateScript); if (selfStyle) validate.setTextFill(Color.web("#333338"));
        Button save = actionButton("Save Macro", ACCENT, this::publishMacro);
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(8, titles, spacer, macroPicker, run, validate, save);
        header.getStyleClass().add("macro-header"); header.setAlignment(Pos.CENTER_LEFT); header.setPadding(new Insets(12, 14, 12, 16)); if (selfStyle) header.setStyle("-fx-background-color: #faf9fc; -fx-border-color: #e0e0e4;-fx-border-width: 0 0 1 0;");
        return header;
    }

    /**
     * The style class is chosen from the button text, and `colour` is used only under
     * self-styling.
     */
    private Button actionButton(String text, String colour, Runnable action) {
        Button button = new Button(text); button.getStyleClass().add("macro-action-button");
        // Tests run in order: "▶  Run" gets the run class and "Save Macro" gets the save class;
        // text matching none gets only the base class.
        if (text.contains("Run")) button.getStyleClass().add("macro-run-button");
        else if (text.contains("Validate")) button.getStyleClass().add("macro-validate-button");
        else if (text.contains("Save")) button.getStyleClass().add("macro-save-button");
        if (selfStyle) button.setStyle("-fx-background-color: " + colour + "; -fx-text-fill: white;-fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 8 14;");
        button.setOnAction(event -> action.run());
        return button;
    }

    private SplitPane createWorkspace() {
        SplitPane vertical = new SplitPane(); vertical.setOrientation(Orientation.VERTICAL);
        VBox editorCard = labelled("SCRIPT", editorHost);
        VBox outputCard = labelled("IMMEDIATE OUTPUT", output);
        vertical.getItems().addAll(editorCard, outputCard);
        // About 76% of the height goes to the script and the rest to the output.
        vertical.setDividerPositions(0.76);
        SplitPane workspace = new SplitPane(createObjectExplorer(), vertical);
        // About 22% of the width goes to the object explorer.
        workspace.setDividerPositions(0.22);
        return workspace;
    }

    private VBox labelled(String title, Node control) {
        Label label = new Label(title); label.getStyleClass().add("macro-panel-title"); if (selfStyle) label.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #707078;");
        VBox box = new VBox(6, label, control); box.getStyleClass().add("macro-panel"); box.setPadding(new Insets(10)); if (selfStyle) box.setStyle("-fx-background-color: #f5f5f7;"); VBox.setVgrow(control, Priority.ALWAYS);
        return box;
    }

    private VBox createObjectExplorer() {
        Label heading = new Label("OBJECTS IN THIS MACRO"); if (selfStyle) heading.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #707078;");
        // Lists the linked objects in the order given, with each cell showing the object's id.
        ListView<ZPEObject> objects = new ListView<>(FXCollections.observableArrayList(linkedObjects));
        objects.getStyleClass().add("macro-object-list");
        objects.setCellFactory(list -> new ListCell<ZPEObject>() {
            @Override protected void updateItem(ZPEObject object, boolean empty) {
                super.updateItem(object, empty); setText(empty || object == null ? null : object.getId());
            }
        });
        Label methodsTitle = new Label("METHODS"); methodsTitle.getStyleClass().add("macro-panel-title"); if (selfStyle) methodsTitle.setStyle("-fx-font-size: 11px; -fx-font-weight: bold; -fx-text-fill: #707078;");
        ListView<String> methods = new ListView<>(); methods.getStyleClass().add("macro-method-list");
        // On a new selection, the method list is replaced with the object's property names sorted
        // alphabetically; clearing the selection leaves the old list in place.
        objects.getSelectionModel().selectedItemProperty().addListener((observable, old, object) -> {
            if (object == null) return;
            ArrayList<String> names = new ArrayList<>();
            for (String name : object.getProperties()) names.add(name);
            names.sort(String::compareTo); methods.setItems(FXCollections.observableArrayList(names));
        });
        // A double-click inserts a call over the current selection. For id "doc" and a native
        // method "save" with parameters path and mode, the inserted text is "doc->save(path,
        // mode)".
        methods.setOnMouseClicked(event -> {
            if (event.getClickCount() != 2) return;
            ZPEObject object = objects.getSelectionModel().getSelectedItem();
            String methodName = methods.getSelectionModel().getSelectedItem();
            if (object == null || methodName == null) return;
            replaceSelection(object.getId() + "->" + callFor(object, methodName)); focusEditor();
        });
        // Preselecting the first object fills the method list as soon as the view appears.
        if (linkedObjects.length > 0) objects.getSelectionModel().selectFirst();
        VBox explorer = new VBox(7, heading, objects, methodsTitle, methods); explorer.getStyleClass().add("macro-object-explorer"); VBox.setVgrow(objects, Priority.SOMETIMES); VBox.setVgrow(methods, Priority.ALWAYS); explorer.setPadding(new Insets(14, 10, 10, 10)); if (selfStyle) explorer.setStyle("-fx-background-color: #f8f8fa; -fx-border-color: #e0e0e4;-fx-border-width: 0 1 0 0;");
        return explorer;
    }

    /**
     * Properties that are not native methods are written with empty parentheses; native methods
     * list their declared parameter names, separated by commas.
     */
    private static String callFor(ZPEObject object, String methodName) {
        if (!(object.getProperty(methodName) instanceof ZPEObjectNativeMethod)) return methodName + "()";
        ZPEObjectNativeMethod method = (ZPEObjectNativeMethod) object.getProperty(methodName);
        return methodName + "(" + String.join(", ", method.getParameterNames()) + ")";
    }

    /**
     * Clearing `currentMacro` makes the next save go to the save-as-new listeners, and the picker
     * shows its prompt again.
     */
    private void newScript() { currentMacro = null; if (macroPicker != null) macroPicker.getSelectionModel().clearSelection(); setEditorText(INITIAL_TEXT); }

    /**
     * Sets `currentMacro` before touching the picker, so the picker's action sees an equal name
     * and does not reload the macro. Null code opens as empty text.
     */
    private void openMacro(String name, String code) {
        currentMacro = name; setEditorText(code == null ? "" : code);
        // Only sets the picker when the value differs; setting it fires the picker's action, which
        // leaves the macro opened here alone.
        if (macroPicker != null && !Objects.equals(macroPicker.getValue(), name)) macroPicker.setValue(name);
        if (editor != null) editor.setCaretPosition(0);
    }

    /**
     * Iterates over copies of the listener lists, so a listener that registers another does not
     * disturb the loop. New scripts send only the code, while named macros send both the name and
     * the code.
     */
    private void publishMacro() {
        if (currentMacro == null) {
            String code = editorText();
            for (Consumer<String> listener : new ArrayList<>(saveAsNewListeners)) listener.accept(code);
        } else {
            for (BiConsumer<String, String> listener : new ArrayList<>(saveListeners)) listener.accept(currentMacro, editorText());
        }
    }

    private void executeCode() {
        // Only the caller that flips the flag from false to true proceeds; others return without
        // clearing the output.
        if (!executionRunning.compareAndSet(false, true)) return;
        output.clear();
        // Each linked object is bound under its id; if two objects share an id, the later one in
        // the array wins.
        Map<String, ZPEType> variables = new HashMap<>();
        for (ZPEObject object : linkedObjects) variables.put(object.getId(), object);
        try {
            // Runs synchronously on the calling thread, which is the FX thread for menu and button
            // actions. Errors surface as modal alerts.
            ZPEKit.interpret(environment, editorText(), new ZPEType[0], false, variables, false);
        } catch (CompileException | BreakPointHalt exception) {
            // Compile errors and breakpoint halts share one title. The more specific catches come
            // before the general `Exception`.
            error("Macro Error", exception.getMessage());
        } catch (ExitHalt exception) {
            error("Macro Halted", "Exit Halt: " + exception.getMessage());
        } catch (Exception exception) {
            error("Macro Error", "An unexpected error occurred: " + exception.getMessage());
        } finally { executionRunning.set(false); }
        // Alerts and output can take focus, so the stage is raised and the editor refocused after
        // every run.
        if (stage != null) stage.toFront(); focusEditor();
    }

    private void validateScript() {
        // A false result reports "invalid" with no detail; a `CompileException` adds its message
        // to the alert.
        try { information("ZPE Code Validation", ZPEKit.validateCode(editorText()) ? "Your code is valid." : "Your code is invalid."); }
        catch (CompileException exception) { error("ZPE Code Validation", "Your code is invalid.\n\n" + exception.getMessage()); }
    }

    /**
     * Prefills the query with the current selection; cancelling the dialog or entering an empty
     * query does nothing.
     */
    private void find() {
        TextInputDialog dialog = new TextInputDialog(selectedEditorText());
        dialog.initOwner(stage);
        dialog.setTitle("Find"); dialog.setHeaderText("Find in this macro");
        dialog.showAndWait().filter(query -> !query.isEmpty()).ifPresent(this::findNext);
    }

    /**
     * Searches forward from the caret and wraps to the start. In "a x b x" with query "x", a caret
     * at 4 finds 6, and a caret at 7 finds nothing ahead, so it wraps and finds 2.
     */
    private void findNext(String query) {
        int start = Math.max(0, editorCaret());
        String code = editorText();
        int match = code.indexOf(query, start);
        if (match < 0) match = code.indexOf(query);
        // Only when both the forward search and the wrapped search fail is the user told there is
        // no match.
        if (match < 0) information("Find", "No matches found for ‘" + query + "’. ");
        else { selectEditorRange(match, match + query.length()); focusEditor(); }
    }

    /**
     * Replaces every literal occurrence; `String.replace` does not use regular expressions.
     */
    private void replace() {
        Dialog<ButtonType> dialog = new Dialog<>(); dialog.initOwner(stage); dialog.setTitle("Replace");
        TextField find = new TextField(selectedEditorText()); TextField replacement = new TextField();
        GridPane fields = new GridPane(); fields.setHgap(8); fields.setVgap(8);
        fields.addRow(0, new Label("Find:"), find); fields.addRow(1, new Label("Replace with:"), replacement);
        dialog.getDialogPane().setContent(fields);
        ButtonType replaceAll = new ButtonType("Replace All", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(replaceAll, ButtonType.CANCEL);
        dialog.showAndWait().filter(type -> type == replaceAll).ifPresent(type -> {
            // An empty find text is skipped, because replacing "" would insert the replacement
            // between every character.
            if (!find.getText().isEmpty()) setEditorText(editorText().replace(find.getText(), replacement.getText()));
        });
    }

    /**
     * Loads the file as UTF-8 into the editor without changing `currentMacro`, so Save Macro still
     * targets whichever macro was open before.
     */
    private void openFile() {
        FileChooser chooser = yasChooser("Open YASS Script");
        File file = chooser.showOpenDialog(stage);
        if (file == null) return;
        try { setEditorText(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
        catch (IOException exception) { error("Open Failed", "The file could not be opened."); }
    }

    private void saveFile() {
        FileChooser chooser = yasChooser("Save YASS Script");
        File file = chooser.showSaveDialog(stage);
        if (file == null) return;
        // The extension check ignores case, so "Script.YAS" is kept as is while "Script" becomes
        // "Script.yas".
        if (!file.getName().toLowerCase().endsWith(".yas")) file = new File(file.getPath() + ".yas");
        try { Files.writeString(file.toPath(), editorText(), StandardCharsets.UTF_8); }
        catch (IOException exception) { error("Save Failed", "The file could not be saved."); }
    }

    /**
     * Both file dialogs offer the same single filter for the script extension.
     */
    private static FileChooser yasChooser(String title) {
        FileChooser chooser = new FileChooser(); chooser.setTitle(title);
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("YASS files (*.yas)", "*.yas"));
        return chooser;
    }

    private void information(String title, String message) { alert(Alert.AlertType.INFORMATION, title, message); }
    private void error(String title, String message) { alert(Alert.AlertType.ERROR, title, message); }
    /**
     * Each alert is modal, owned by the stage and blocks until dismissed; a null message is shown
     * as empty text.
     */
    private void alert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type, message == null ? "" : message, ButtonType.OK);
        alert.initOwner(stage);
        alert.setTitle(title); alert.setHeaderText(null);
        alert.showAndWait();
    }

    /**
     * Adapts the runtime's byte output to the output pane: `write(int)` maps each byte to one
     * char, while the array overload decodes the chunk as UTF-8.
     */
    private static final class FXOutputStream extends OutputStream {
        private final TextArea target; FXOutputStream(TextArea target) { this.target = target; }
        @Override public void write(int value) { append(String.valueOf((char) value)); }
        @Override public void write(byte[] bytes, int offset, int length) { append(new String(bytes, offset, length, StandardCharsets.UTF_8)); }
        /**
         * Appends on the FX thread and moves the caret to the end, so the pane scrolls to the
         * newest output.
         */
        private void append(String text) { onFX(() -> { target.appendText(text); target.positionCaret(target.getLength()); }); }
    }
}
