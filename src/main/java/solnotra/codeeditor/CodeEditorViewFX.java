/*
 * Builds a code editor on a RichTextFX InlineCssTextArea inside a virtualized scroll pane, adding
 * ghost text for trigger expansions, a word-completion popup, a clickable line-number gutter and
 * an optional minimap canvas. Every text change goes through one listener, which shifts expansion
 * placeholders, refreshes the ghost preview, schedules highlighting, checks the gutter width,
 * updates the popup and redraws the minimap. Highlighting tokenizes a snapshot of the syntax rules
 * on a shared background pool. The spans are applied on the FX thread only if the generation
 * counter and the text are unchanged. Theme, dark mode, font and zoom settings all lead to
 * applyEditorStyle, which restyles the area and installs a fresh gutter factory.
 */
package solnotra.codeeditor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.IndexRange;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.ZoomEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

import org.fxmisc.flowless.VirtualizedScrollPane;
import org.fxmisc.richtext.InlineCssTextArea;
import org.fxmisc.richtext.model.StyleSpans;
import org.fxmisc.richtext.model.StyleSpansBuilder;
import org.fxmisc.richtext.util.UndoUtils;
import org.reactfx.SuspendableYes;

/**
 * RichTextFX code editor surface with syntax highlighting, autocomplete and a minimap.
 */
public final class CodeEditorViewFX {
    /**
     * True when the os.name property contains "mac" in any case; only then does the momentum
     * handler take over trackpad scrolling.
     */
    private static final boolean MAC_OS = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT)
            .contains("mac");
    /**
     * Shared by every editor instance: two daemon threads tokenize text off the FX thread, and as
     * daemons they do not keep the JVM running at exit.
     */
    private static final ExecutorService HIGHLIGHT_EXECUTOR = Executors.newFixedThreadPool(
            2,
            runnable -> {
                Thread thread = new Thread(runnable, "zide-syntax-highlighter");
                thread.setDaemon(true);
                return thread;
            }
    );

    /**
     * Holds comment markers, quotes, sigils and keywords; highlight() tokenizes a snapshot of it,
     * so later setter calls cannot change a job that is already queued.
     */
    private final CodeSyntaxModel syntax = new CodeSyntaxModel();
    private final InlineCssTextArea editor = new InlineCssTextArea();
    /**
     * Turned on around highlighting, placeholder styling and runVisualUpdate calls, so those
     * style-only changes pass through the suspendable undo manager.
     */
    private final SuspendableYes visualChangeSuspension = new SuspendableYes();
    private final VirtualizedScrollPane<InlineCssTextArea> scrollPane = new VirtualizedScrollPane<>(editor);
    /**
     * Fixed at 90 pixels wide; the starting height of 1 is replaced by a binding to the scroll
     * pane height in the constructor.
     */
    private final Canvas minimap = new Canvas(90, 1);
    private final StackPane minimapView = new StackPane(minimap);
    /**
     * Caller-supplied completion words; when suggestions are built they are merged with
     * documentAutoCompleteItems, these first.
     */
    private final Map<String, AutoCompleteItemType> autoCompleteItems = new LinkedHashMap<>();
    private final Map<String, AutoCompleteItemType> documentAutoCompleteItems = new LinkedHashMap<>();
    /**
     * Keyed by trigger, so adding a rule for an existing trigger replaces the old one.
     */
    private final Map<String, AutoCompletionRule> autoCompletionRules = new LinkedHashMap<>();
    private final ContextMenu autoCompletePopup = new ContextMenu();
    /**
     * Ghost text shown over the editor after a trigger; it is unmanaged and placed by translation,
     * so it never changes the stack's layout.
     */
    private final Label completionPreview = new Label();
    private final StackPane editorSurface = new StackPane();
    /**
     * Kept as a field so the same handler instance can be removed from the old scene when the
     * editor changes scene.
     */
    private final EventHandler<MouseEvent> dismissAutoCompleteOnScenePress = event -> hideAutoComplete();
    /**
     * Current popup rows, at most 12; selectedSuggestion indexes into them and autoCompleteStart
     * marks where the typed prefix begins, or is -1 when no popup is active.
     */
    private List<String> visibleSuggestions = new ArrayList<>();
    private int autoCompleteStart = -1;
    private int selectedSuggestion;
    /**
     * Set while highlight results are written, so a highlight() call made meanwhile returns at
     * once.
     */
    private boolean applyingStyles;
    /**
     * Nesting depth of runBatchUpdate; while above zero, highlight requests only set
     * highlightPending.
     */
    private int updateDepth;
    private boolean highlightPending;
    /**
     * Incremented by each highlight() call; a queued or finished job whose number no longer
     * matches is dropped, so only the newest request can style the text.
     */
    private final AtomicLong highlightGeneration = new AtomicLong();
    private boolean darkMode;
    /**
     * False until applyEditorStyle first runs; this lets setDarkMode(false) in the constructor
     * style the editor, and keeps the text listener from restyling before then.
     */
    private boolean editorStyleApplied;
    /**
     * Gutter width used by the last applyEditorStyle call; the text listener compares against it
     * to restyle only when the width actually changes.
     */
    private double styledGutterWidth;
    private int fontSize = 16;
    private String fontFamily = "Menlo";
    private String lightTheme = "ZIDE";
    private String darkTheme = "ZIDE";
    private double zoomFactor = 1.0;
    private boolean minimapEnabled;
    private Consumer<Integer> lineNumberClickListener;
    /**
     * One-based line numbers toggled from the gutter; nothing in this class moves them when lines
     * are inserted or removed.
     */
    private final Set<Integer> breakpointLines = new HashSet<>();
    /**
     * Momentum speed in pixels per frame, kept between -45 and 45; the lazily created timer
     * applies and damps it every frame.
     */
    private double macScrollVelocity;
    private AnimationTimer macMomentumTimer;
    /**
     * Set while an expansion is inserted, so the text and caret listeners do not shift, reselect
     * or re-preview placeholders mid-replacement.
     */
    private boolean applyingAutoCompletionRule;
    /**
     * Rule whose ghost text is showing, with previewStart as the offset where its trigger begins;
     * hideCompletionPreview resets both.
     */
    private AutoCompletionRule previewedRule;
    private int previewStart = -1;
    /**
     * Tab stops from the last accepted expansion, as half-open document ranges in document order;
     * activePlaceholder indexes the selected one, or is -1.
     */
    private final List<CompletionPlaceholder> completionPlaceholders = new ArrayList<>();
    private int activePlaceholder = -1;

    /**
     * Creates the configured editor view.
     */
    public CodeEditorViewFX() {
        // Changes made while the suspension is active stay out of the undo history.
        editor.setUndoManager(UndoUtils.richTextSuspendableUndoManager(editor, visualChangeSuspension));
        scrollPane.getStyleClass().add("code-editor-scroll-pane");
        // The preview label must not catch clicks or take part in layout; it is placed by
        // translate values computed from the caret bounds.
        completionPreview.setMouseTransparent(true);
        completionPreview.setManaged(false);
        completionPreview.setVisible(false);
        completionPreview.setStyle("-fx-font-family: 'Menlo', 'JetBrains Mono', 'Consolas', 'Monospaced'; -fx-font-size: 16px; -fx-text-fill: rgba(140, 150, 165, 0.72); -fx-padding: 0;");
        editorSurface.getChildren().addAll(scrollPane, completionPreview);
        completionPreview.toFront();
        // Top-left alignment means the translate values set in updateAutoCompletionPreview are
        // plain editorSurface-local coordinates.
        StackPane.setAlignment(completionPreview, javafx.geometry.Pos.TOP_LEFT);
        minimapView.setPrefWidth(90);
        minimapView.setMinWidth(90);
        minimapView.setMaxWidth(90);
        minimapView.getStyleClass().add("code-editor-minimap");
        minimap.setWidth(90);
        // The bound height lets the minimap span the visible editor; drawMinimap and
        // jumpToMinimapPosition scale by it.
        minimap.heightProperty().bind(scrollPane.heightProperty());
        minimap.setCursor(javafx.scene.Cursor.HAND);
        minimap.setOnMousePressed(event -> jumpToMinimapPosition(event.getY()));
        minimap.setOnMouseDragged(event -> jumpToMinimapPosition(event.getY()));
        // Hidden and unmanaged until setMinimapEnabled(true), so it takes no space in a parent
        // layout.
        minimapView.setVisible(false);
        minimapView.setManaged(false);
        editor.getStyleClass().add("zpe-code-area");
        autoCompletePopup.getStyleClass().add("code-autocomplete-popup");
        autoCompletePopup.setAutoHide(true);
        autoCompletePopup.setHideOnEscape(true);
        // Clears popup state however the popup closes, including auto-hide and Escape, so
        // acceptSuggestion cannot use a stale start offset.
        autoCompletePopup.setOnHidden(event -> {
            visibleSuggestions.clear();
            autoCompleteStart = -1;
        });

        // Default comment markers; setLineCommentMarkers and setBlockCommentMarkers replace them.
        syntax.setLineCommentMarkers("//");
        syntax.setBlockCommentMarkers("/*", "*/");
        installLineNumberFactory();

        editor.setWrapText(false);
        // Order matters here: placeholders are shifted for the edit before the preview and the
        // later highlight pass read them.
        editor.textProperty().addListener((observable, oldText, newText) -> {
            if (!applyingAutoCompletionRule) {
                updateCompletionPlaceholders(oldText, newText);
            }
            if (!applyingAutoCompletionRule) {
                updateAutoCompletionPreview();
            }
            requestHighlight();
            // A line count that gains or loses a digit widens or narrows the gutter, so the
            // background insets are set again.
            if (editorStyleApplied && gutterWidth(effectiveFontSize()) != styledGutterWidth) {
                // For example, at an effective size of 24 px, going from 99 to 100 lines widens
                // the gutter from the 48 pixel minimum to 3 × 24 × 0.62 + 18 = 62.64, so the style
                // is rebuilt.
                applyEditorStyle();
            }
            // The popup and the ghost preview are not shown together: while a rule is previewed,
            // the popup stays hidden.
            if (previewedRule == null) {
                updateAutoComplete();
            } else {
                hideAutoComplete();
            }
            drawMinimap();
        });
        // Moving the caret into a placeholder selects it, and the ghost preview follows the caret,
        // appearing only right after a trigger.
        editor.caretPositionProperty().addListener((observable, oldPosition, newPosition) -> {
            if (!applyingAutoCompletionRule) {
                activatePlaceholderAtCaret();
            }
            if (!applyingAutoCompletionRule) {
                updateAutoCompletionPreview();
            }
        });
        // As a filter it runs before the text area's own key handling, so consuming Tab, Enter,
        // the arrows or Escape here stops them from editing text or moving the caret.
        editor.addEventFilter(KeyEvent.KEY_PRESSED, this::handleAutoCompleteKeys);
        editor.focusedProperty().addListener((observable, wasFocused, isFocused) -> {
            if (!isFocused) {
                hideAutoComplete();
                hideCompletionPreview();
            }
        });
        editor.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> hideAutoComplete());
        // Deferred so that the placeholder check reads the caret position set by the click itself.
        editor.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> Platform.runLater(this::activatePlaceholderAtCaret));
        // Moves the scene-wide press filter along with the editor, so a press anywhere in the
        // current window closes the popup.
        editor.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (oldScene != null) {
                oldScene.removeEventFilter(MouseEvent.MOUSE_PRESSED, dismissAutoCompleteOnScenePress);
            }
            if (newScene != null) {
                newScene.addEventFilter(MouseEvent.MOUSE_PRESSED, dismissAutoCompleteOnScenePress);
            }
        });
        // Scrolling moves the viewport marker, so the minimap is redrawn.
        scrollPane.estimatedScrollYProperty().addListener((observable, oldValue, newValue) -> drawMinimap());
        // The momentum handler returns early when Control or the shortcut key is held, leaving
        // those scroll events for the zoom handler.
        scrollPane.addEventFilter(ScrollEvent.SCROLL, this::handleMacMomentumScroll);
        scrollPane.addEventFilter(ScrollEvent.SCROLL, this::handleZoomScroll);
        scrollPane.addEventFilter(ZoomEvent.ZOOM, this::handlePinchZoom);
        // Because editorStyleApplied is still false, this call is not skipped and applies the
        // first full style and highlight.
        setDarkMode(false);
    }

    /**
     * Returns the scrolling view for embedding in a Scene.
     */
    public Node getView() {
        return editorSurface;
    }

    /**
     * Returns the optional overview-ruler view.
     */
    public Node getMinimapView() {
        return minimapView;
    }

    public boolean isMinimapEnabled() {
        return minimapEnabled;
    }

    public void setMinimapEnabled(boolean enabled) {
        minimapEnabled = enabled;
        minimapView.setVisible(enabled);
        // Managed follows visible, so a hidden minimap leaves no gap; drawing is skipped while
        // disabled and catches up here.
        minimapView.setManaged(enabled);
        if (enabled) {
            drawMinimap();
        }
    }

    /**
     * Returns the underlying RichTextFX editor when callers need advanced access.
     */
    public InlineCssTextArea getEditor() {
        return editor;
    }

    /**
     * Runs the update on the FX thread with visual changes suspended.
     */
    public void runVisualUpdate(Runnable update) {
        if (update == null) {
            return;
        }
        // Calls from other threads are posted to the FX thread, so the method can return before
        // the update has run.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> runVisualUpdate(update));
            return;
        }
        visualChangeSuspension.suspendWhile(update);
    }

    /**
     * Returns the complete source text.
     */
    public String getText() {
        return editor.getText();
    }

    /**
     * Replaces the complete source text.
     */
    public void setText(String text) {
        // Null clears the document; the text listener then handles highlighting, placeholders and
        // completion as for a typed edit.
        editor.replaceText(text == null ? "" : text);
    }

    /**
     * Returns the selected source text.
     */
    public String getSelectedText() {
        return editor.getSelectedText();
    }

    /**
     * Returns the current selection.
     */
    public IndexRange getSelection() {
        return editor.getSelection();
    }

    /**
     * Returns the absolute caret offset.
     */
    public int getCaretPosition() {
        return editor.getCaretPosition();
    }

    /**
     * Moves the caret to a bounded absolute offset.
     */
    public void setCaretPosition(int position) {
        // Clamped to the document: with length 10, position 15 moves to 10, and a negative
        // position moves to 0.
        editor.moveTo(Math.max(0, Math.min(position, editor.getLength())));
    }

    public void requestFocus() {
        editor.requestFocus();
    }

    /**
     * Enables or disables document mutation.
     */
    public void setEditable(boolean editable) {
        editor.setEditable(editable);
    }

    /**
     * Returns whether the document is editable.
     */
    public boolean isEditable() {
        return editor.isEditable();
    }

    public void undo() {
        editor.undo();
    }

    public void redo() {
        editor.redo();
    }

    public void copy() {
        // An empty selection leaves the clipboard as it was instead of overwriting it with
        // nothing.
        if (editor.getSelection().getLength() == 0) {
            return;
        }
        ClipboardContent content = new ClipboardContent();
        content.putString(editor.getSelectedText());
        Clipboard.getSystemClipboard().setContent(content);
    }

    public void cut() {
        if (!editor.isEditable() || editor.getSelection().getLength() == 0) {
            return;
        }
        // Copied first so the text is on the clipboard before it is removed.
        copy();
        IndexRange selection = editor.getSelection();
        editor.replaceText(selection.getStart(), selection.getEnd(), "");
    }

    public void paste() {
        if (!editor.isEditable()) {
            return;
        }
        Clipboard clipboard = Clipboard.getSystemClipboard();
        if (clipboard.hasString()) {
            // Replaces the selection, or inserts at the caret when nothing is selected.
            editor.replaceText(editor.getSelection(), clipboard.getString());
        }
    }

    public void selectAll() {
        editor.selectAll();
    }

    /**
     * Installs a callback for single-click breakpoint toggling from the gutter.
     */
    public void setLineNumberClickListener(Consumer<Integer> listener) {
        lineNumberClickListener = listener;
        // Each gutter reads the listener when it is built to set the hand cursor, so the factory
        // is installed again.
        installLineNumberFactory();
    }

    public void setWordWrap(boolean wrap) {
        editor.setWrapText(wrap);
    }

    public void setFontSize(int size) {
        fontSize = Math.max(8, size);
        applyEditorStyle();
        requestHighlight();
    }

    public void setFontFamily(String family) {
        if (family == null || family.isBlank()) {
            return;
        }
        fontFamily = family.trim();
        applyEditorStyle();
    }

    /**
     * Selects supported ZIDE editor themes with a known dark or light palette.
     */
    public void setSyntaxThemes(String light, String dark) {
        // Unknown or null names become "ZIDE"; known names are stored trimmed and upper-case, so "
        // nord " becomes "NORD".
        lightTheme = supportedTheme(light);
        darkTheme = supportedTheme(dark);
        applyEditorStyle();
        requestHighlight();
    }

    public void setZoomFactor(double factor) {
        // Limited to 0.5 through 3.0; a change under 0.001 is ignored, so a stream of tiny scroll
        // or pinch steps does not restyle the editor each time.
        double bounded = Math.max(0.5, Math.min(3.0, factor));
        if (Math.abs(bounded - zoomFactor) < 0.001) {
            return;
        }
        zoomFactor = bounded;
        // Hidden because the popup was positioned from caret bounds at the old size.
        hideAutoComplete();
        applyEditorStyle();
    }

    public double getZoomFactor() {
        return zoomFactor;
    }

    public void resetZoom() {
        setZoomFactor(1.0);
    }

    /**
     * Configures line-comment markers.
     */
    public void setLineCommentMarkers(String... markers) {
        syntax.setLineCommentMarkers(markers);
        requestHighlight();
    }

    /**
     * Configures block-comment markers.
     */
    public void setBlockCommentMarkers(String start, String end) {
        syntax.setBlockCommentMarkers(start, end);
        requestHighlight();
    }

    /**
     * Configures quote delimiters.
     */
    public void setQuoteDelimiters(String delimiters) {
        syntax.setQuoteDelimiters(delimiters);
        requestHighlight();
    }

    /**
     * Configures variable sigils.
     */
    public void setVariableDelimiters(String delimiters) {
        syntax.setVariableDelimiters(delimiters);
        requestHighlight();
    }

    /**
     * Removes all flat keywords.
     */
    public void clearKeywords() {
        syntax.clearKeywords();
        requestHighlight();
    }

    /**
     * Removes all contextual keywords.
     */
    public void clearContextualKeywords() {
        syntax.clearContextualKeywords();
        requestHighlight();
    }

    /**
     * Adds a styled keyword.
     */
    public void addKeyword(String keyword, CodeSyntaxModel.Style style) {
        syntax.addKeyword(keyword, style);
        requestHighlight();
    }

    /**
     * Adds a keyword valid inside one context.
     */
    public void addContextualKeyword(String context, String keyword, CodeSyntaxModel.Style style) {
        syntax.addContextualKeyword(context, keyword, style);
        requestHighlight();
    }

    /**
     * Configures a qualified hierarchy separator.
     */
    public void setContextSeparator(String separator) {
        syntax.setContextSeparator(separator);
        requestHighlight();
    }

    /**
     * Adds an identifier to focused-word autocomplete.
     */
    public void addAutoCompleteItem(String item, AutoCompleteItemType type) {
        if (item == null || item.trim().isEmpty()) {
            return;
        }
        // A null type is stored as Keyword; the item itself is stored as given, without trimming.
        autoCompleteItems.put(item, type == null ? AutoCompleteItemType.Keyword : type);
    }

    /**
     * Removes an autocomplete item.
     */
    public void removeAutoCompleteItem(String item) {
        autoCompleteItems.remove(item);
    }

    /**
     * Clears all autocomplete items.
     */
    public void clearAutoCompleteItems() {
        autoCompleteItems.clear();
        hideAutoComplete();
    }

    /**
     * Adds a completion rule that expands a typed trigger into an insertion.
     */
    public void addAutoCompletionRule(String trigger, String insertion, int caretOffset) {
        if (trigger == null || trigger.isBlank() || insertion == null) {
            return;
        }
        // The caret offset is clamped into 0..insertion length, so offset 99 with a 6-character
        // insertion becomes 6.
        autoCompletionRules.put(trigger, new AutoCompletionRule(
                trigger,
                insertion,
                Math.max(0, Math.min(caretOffset, insertion.length()))
        ));
    }

    public void removeAutoCompletionRule(String trigger) {
        if (trigger != null) {
            autoCompletionRules.remove(trigger);
        }
    }

    public void clearAutoCompletionRules() {
        autoCompletionRules.clear();
    }

    /**
     * Replaces identifiers discovered from the active document.
     */
    public void setDocumentAutoCompleteItems(Map<String, AutoCompleteItemType> items) {
        // The whole set is replaced, and null leaves it empty; null types become Variable and
        // blank names are skipped.
        documentAutoCompleteItems.clear();
        if (items == null) {
            return;
        }
        items.forEach((name, type) -> {
            if (name != null && !name.isBlank()) {
                documentAutoCompleteItems.put(name, type == null ? AutoCompleteItemType.Variable : type);
            }
        });
    }

    public void setDarkMode(boolean enabled) {
        // The work is skipped only once a style exists and the mode is unchanged.
        if (editorStyleApplied && darkMode == enabled) {
            return;
        }
        darkMode = enabled;
        // Removed before the possible add so the dark class appears at most once.
        autoCompletePopup.getStyleClass().remove("glass-context-menu-dark");
        if (enabled) {
            autoCompletePopup.getStyleClass().add("glass-context-menu-dark");
        }
        applyEditorStyle();
        requestHighlight();
        applyCompletionPlaceholderStyles();
        drawMinimap();
    }

    public boolean isDarkMode() {
        return darkMode;
    }

    private void jumpToMinimapPosition(double y) {
        String text = editor.getText();
        // \R counts \r\n as one break and the -1 limit keeps a trailing empty line, so "a\n"
        // counts as 2 lines.
        int lines = Math.max(1, text.split("\\R", -1).length);
        double height = Math.max(1, minimap.getHeight());
        int line = 1 + (int) Math.round(Math.max(0, Math.min(1, y / height)) * (lines - 1));
        goToLine(line);
    }

    private void drawMinimap() {
        if (!minimapEnabled) {
            return;
        }
        // Canvas drawing must happen on the FX thread, so the work is wrapped here and posted when
        // called from elsewhere.
        Runnable draw = () -> {
        double width = Math.max(1, minimap.getWidth());
        double height = Math.max(1, minimap.getHeight());
        var graphics = minimap.getGraphicsContext2D();
        graphics.setFill(Color.web(darkMode ? "#20242b" : "#f5f7fa"));
        graphics.fillRect(0, 0, width, height);
        String[] lines = editor.getText().split("\\R", -1);
        int total = Math.max(1, lines.length);
        int longest = 1;
        for (String line : lines) {
            longest = Math.max(longest, line.length());
        }
        // Vertical spacing per line, at least one pixel, after leaving a 4 pixel margin at the top
        // and bottom.
        double pitch = Math.max(1, (height - 8) / total);
        // True between a line that is exactly "<<" and one that is ">>" or ">>)"; those marker
        // lines and everything between them get the heredoc color.
        boolean inHeredoc = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            boolean heredocStart = "<<".equals(line);
            boolean heredocEnd = ">>)".equals(line) || ">>".equals(line);
            boolean heredoc = inHeredoc || heredocStart || heredocEnd;
            // The comment and keyword checks look only at the start of the trimmed line.
            boolean comment = line.startsWith("//") || line.startsWith("/*")
                    || line.startsWith("*") || line.startsWith("#");
            boolean keyword = line.matches("(?i)^(if|else|for|while|foreach|function|class|return|define|set)\\b.*");
            graphics.setFill(Color.web(
                    heredoc
                            ? (darkMode ? "#6f9f7b" : "#41964b")
                            : comment
                            ? (darkMode ? "#65717d" : "#aeb6bf")
                            : keyword ? (darkMode ? "#c07ca9" : "#9b4b87")
                            : (darkMode ? "#9ba7b5" : "#82909c")));
            // Width is the trimmed line's share of the longest untrimmed line, at least 4 pixels:
            // on a 90 pixel canvas with a longest line of 80, a 40-character line gives 40 / 80 ×
            // 76 = 38.
            double barWidth = Math.max(4, line.length() / (double) longest * (width - 14));
            graphics.fillRoundRect(6, 4 + i * pitch, barWidth, Math.max(1, Math.min(2, pitch)), 2, 2);
            // The flag flips only after drawing, so the opening and closing lines are colored by
            // their own flags.
            if (heredocStart) {
                inHeredoc = true;
            }
            if (heredocEnd) {
                inHeredoc = false;
            }
        }
        // Defaults used before any paragraph has been laid out.
        int firstVisibleParagraph = 0;
        int visibleParagraphs = 1;
        if (!editor.getVisibleParagraphs().isEmpty()) {
            firstVisibleParagraph = editor.visibleParToAllParIndex(0);
            visibleParagraphs = Math.max(1, editor.getVisibleParagraphs().size());
        }
        if (total > visibleParagraphs) {
            double markerHeight = Math.max(18, Math.min(height, height * visibleParagraphs / (double) total));
            double scrollRatio = Math.max(0, Math.min(1,
                    (double) firstVisibleParagraph / Math.max(1, total - visibleParagraphs)));
            double markerY = (height - markerHeight) * scrollRatio;
            graphics.setFill(Color.web(darkMode ? "#ffffff30" : "#506e912b"));
            graphics.fillRoundRect(2, markerY, width - 4, markerHeight, 6, 6);
            graphics.setStroke(Color.web(darkMode ? "#ffffff70" : "#506e915c"));
            graphics.strokeRoundRect(2, markerY, width - 4, markerHeight, 6, 6);
        }
        };
        if (Platform.isFxApplicationThread()) {
            draw.run();
        } else {
            Platform.runLater(draw);
        }
    }

    /**
     * Defers highlighting until the outermost batch update has finished.
     */
    public void runBatchUpdate(Runnable update) {
        // Nested calls only raise the depth; finally lowers it even if the update throws, and one
        // pending highlight runs when the outermost call ends.
        updateDepth++;
        try {
            update.run();
        } finally {
            updateDepth--;
            if (updateDepth == 0 && highlightPending) {
                highlightPending = false;
                highlight();
            }
        }
    }

    /**
     * Scrolls to and focuses a one-based line number.
     */
    public void goToLine(int line) {
        // One-based input: values below 1 go to the first paragraph and values past the end go to
        // the last.
        int target = Math.max(0, line - 1);
        int paragraph = Math.min(target, Math.max(0, editor.getParagraphs().size() - 1));
        // The paragraph is brought into view before the caret moves there.
        editor.showParagraphInViewport(paragraph);
        editor.moveTo(editor.getAbsolutePosition(paragraph, 0));
        editor.requestFocus();
    }

    private void applyEditorStyle() {
        Palette palette = palette(darkMode);
        updateThemeStyleClasses();
        String background = palette.background();
        String gutterBackground = palette.gutter();
        String foreground = palette.foreground();
        // Single quotes are stripped from the family so it cannot close the quoted CSS name early;
        // fixed fallbacks follow it.
        String fontStack = "'" + fontFamily.replace("'", "")
                + "', 'Menlo', 'JetBrains Mono', 'Cascadia Mono', 'Consolas', 'Monospaced'";
        double zoomedFontSize = effectiveFontSize();
        double gutterWidth = gutterWidth(zoomedFontSize);
        // Two background layers: the gutter color covers the whole area and the main color is
        // inset from the left by the gutter width, so the gutter strip shows through, as in "0, 0
        // 0 0 48.0".
        String layeredBackground = gutterBackground + ", " + background;
        String backgroundInsets = "0, 0 0 0 " + gutterWidth;
        editor.setStyle("-fx-background-color: " + layeredBackground + "; "
                + "-fx-background-insets: " + backgroundInsets + "; "
                + "-fx-control-inner-background: " + background + "; "
                + "-fx-font-family: " + fontStack + "; "
                + "-fx-font-size: " + zoomedFontSize + "px; "
                + "-fx-font-style: normal; "
                + "-fx-font-weight: normal; "
                + "-fx-text-fill: " + foreground + ";");
        // The scroll pane gets the same layers so the area around the text matches.
        scrollPane.setStyle("-fx-background: " + background + "; "
                + "-fx-background-color: " + layeredBackground + "; "
                + "-fx-background-insets: " + backgroundInsets + ";");
        editorStyleApplied = true;
        styledGutterWidth = gutterWidth;
        // Gutters copy the palette, font and size when built, so a fresh factory is installed to
        // restyle them.
        installLineNumberFactory();
    }

    private void updateThemeStyleClasses() {
        // Earlier theme classes are removed first so only one theme class stays on the editor.
        editor.getStyleClass().removeIf(styleClass -> styleClass.startsWith("syntax-theme-"));
        // Lower-cases the active theme, turns each run of other characters into one hyphen and
        // trims end hyphens; "PURPLES AND GREENS" in dark mode yields
        // syntax-theme-purples-and-greens-dark.
        String theme = (darkMode ? darkTheme : lightTheme)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-|-$", "");
        editor.getStyleClass().add("syntax-theme-" + theme + (darkMode ? "-dark" : "-light"));
    }

    private void installLineNumberFactory() {
        // Builds a fresh gutter node for each paragraph index; the shown line number is the index
        // plus one.
        editor.setParagraphGraphicFactory(paragraph -> {
            Label number = new Label(Integer.toString(paragraph + 1));
            Palette palette = palette(darkMode);
            String gutterBackground = palette.gutter();
            String gutterForeground = palette.gutterForeground();
            double zoomedFontSize = effectiveFontSize();
            number.setStyle("-fx-font-family: '" + fontFamily.replace("'", "") + "', 'Menlo', 'JetBrains Mono', 'Consolas', 'Monospaced'; "
                    + "-fx-font-size: " + zoomedFontSize + "px; "
                    + "-fx-font-style: normal; "
                    + "-fx-font-weight: normal; "
                    + "-fx-text-fill: " + gutterForeground + ";");
            number.setMaxWidth(Double.MAX_VALUE);
            number.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
            // Mouse-transparent children let the gutter pane itself receive presses.
            number.setMouseTransparent(true);

            StackPane gutter = new StackPane();
            double gutterWidth = gutterWidth(zoomedFontSize);
            gutter.setMinWidth(gutterWidth);
            gutter.setPrefWidth(gutterWidth);
            gutter.setMaxWidth(gutterWidth);
            // Picking on bounds makes the whole padded strip clickable, not only the drawn number.
            gutter.setPickOnBounds(true);
            gutter.setStyle("-fx-background-color: "
                    + gutterBackground
                    + "; "
                    + "-fx-padding: 0 9 0 7;");
            // A breakpoint line shows a marker in place of its number.
            if (breakpointLines.contains(paragraph + 1)) {
                Circle marker = new Circle(5, Color.web("#E65665"));
                marker.setMouseTransparent(true);
                gutter.getChildren().add(marker);
            } else {
                gutter.getChildren().add(number);
            }
            if (lineNumberClickListener != null) {
                gutter.setCursor(javafx.scene.Cursor.HAND);
                gutter.getChildren().forEach(child -> child.setCursor(javafx.scene.Cursor.HAND));
            }
            // Set.add returns false when the line is already present, which toggles it off. The
            // listener gets the line after the toggle, and a fresh factory is installed to redraw
            // the markers.
            gutter.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (lineNumberClickListener != null && event.getButton() == javafx.scene.input.MouseButton.PRIMARY) {
                    int line = paragraph + 1;
                    if (!breakpointLines.add(line)) {
                        breakpointLines.remove(line);
                    }
                    lineNumberClickListener.accept(line);
                    installLineNumberFactory();
                }
                // Presses, releases and clicks on the gutter are consumed even without a listener,
                // so they never move the caret or start a selection.
                event.consume();
            });
            gutter.addEventFilter(MouseEvent.MOUSE_RELEASED, event -> event.consume());
            gutter.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> event.consume());
            return gutter;
        });
    }

    private double gutterWidth(double zoomedFontSize) {
        // Width follows the digit count of the line count, 0.62 of the font size per digit plus
        // 18, at least 48: at 16 px, 1000 lines give 4 × 9.92 + 18 = 57.68.
        int lineDigits = Integer.toString(Math.max(1, editor.getParagraphs().size())).length();
        return Math.max(48, lineDigits * zoomedFontSize * 0.62 + 18);
    }

    private double effectiveFontSize() {
        // Rounded to a whole pixel size, at least 8; 16 × 1.25 gives 20.
        return Math.max(8, Math.round(fontSize * zoomFactor));
    }

    private void handleZoomScroll(ScrollEvent event) {
        if ((event.isControlDown() || event.isShortcutDown()) && event.getDeltaY() != 0) {
            // Zoom scales exponentially with the wheel delta: a delta of 40 multiplies it by
            // 1.0015^40 ≈ 1.062, and a negative delta divides by the same amount.
            setZoomFactor(zoomFactor * Math.pow(1.0015, event.getDeltaY()));
            event.consume();
        }
    }

    private void handleMacMomentumScroll(ScrollEvent event) {
        // An event with no text delta counts as a continuous trackpad gesture; any other event is
        // handled only when marked as inertia.
        boolean continuousTrackpadEvent = event.getTextDeltaY() == 0;
        if (!MAC_OS || (!continuousTrackpadEvent && !event.isInertia())
                || event.isControlDown() || event.isShortcutDown()) {
            return;
        }
        double deltaY = event.getDeltaY();
        if (deltaY == 0) {
            return;
        }
        // Scroll by the raw delta, then keep a decaying velocity for momentum scrolling.
        double movement = -deltaY;
        scrollPane.scrollYBy(movement);
        // Blends the old speed with the new step and clamps to ±45: from rest, a delta of -20
        // gives movement 20 and velocity 7.6.
        macScrollVelocity = Math.max(-45, Math.min(45, macScrollVelocity * 0.82 + movement * 0.38));
        // Created once and reused; each frame scrolls by the velocity and multiplies it by 0.91,
        // stopping below 0.08, so a velocity of 7.6 fades out after about 49 frames.
        if (macMomentumTimer == null) {
            macMomentumTimer = new AnimationTimer() {
                @Override
                public void handle(long now) {
                    if (Math.abs(macScrollVelocity) < 0.08) {
                        macScrollVelocity = 0;
                        stop();
                        return;
                    }
                    scrollPane.scrollYBy(macScrollVelocity);
                    macScrollVelocity *= 0.91;
                }
            };
        }
        macMomentumTimer.start();
        // Consumed so the scroll pane does not scroll by the same delta again.
        event.consume();
    }

    private void handlePinchZoom(ZoomEvent event) {
        // A zero or negative factor is ignored, since multiplying by it would give a zero or
        // negative zoom.
        if (event.getZoomFactor() <= 0) {
            return;
        }
        setZoomFactor(zoomFactor * event.getZoomFactor());
        event.consume();
    }

    private void highlight() {
        if (applyingStyles) {
            return;
        }
        String source = editor.getText();
        // The generation is bumped before the empty check, so clearing the document also makes
        // every job queued for older text drop out.
        long generation = highlightGeneration.incrementAndGet();
        if (source.isEmpty()) {
            return;
        }
        // Rules and mode are captured on the calling thread, so the background task works on
        // values later calls cannot change.
        CodeSyntaxModel rules = syntax.snapshot();
        boolean useDarkMode = darkMode;
        HIGHLIGHT_EXECUTOR.execute(() -> {
            // Checked before tokenizing, so a job overtaken by a newer request skips the work.
            if (generation != highlightGeneration.get()) {
                return;
            }
            List<CodeSyntaxModel.Span> spans = rules.tokenize(source);
            StyleSpansBuilder<String> builder = new StyleSpansBuilder<>();
            // Each span becomes a CSS string covering its length, in text order.
            for (CodeSyntaxModel.Span span : spans) {
                builder.add(styleFor(span.getStyle(), useDarkMode), span.getLength());
            }
            StyleSpans<String> styled = builder.create();
            // Apply the result two FX pulses later; stale generations and changed text are skipped.
            Platform.runLater(() -> Platform.runLater(() -> {
                if (generation == highlightGeneration.get() && source.equals(editor.getText())) {
                    applyingStyles = true;
                    try {
                        visualChangeSuspension.suspendWhile(() -> {
                            // The lengths must match to restyle from offset 0; placeholder styles
                            // are applied afterwards because this full restyle overwrites them.
                            if (styled.length() == editor.getLength()) {
                                editor.setStyleSpans(0, styled);
                            }
                            applyCompletionPlaceholderStyles();
                        });
                    } catch (IllegalArgumentException ignored) {
                        // A newer document change can make an older result mismatched.
                    } finally {
                        applyingStyles = false;
                    }
                }
            }));
        });
    }

    private void requestHighlight() {
        // Inside runBatchUpdate only a flag is set, so many configuration calls lead to a single
        // highlight.
        if (updateDepth > 0) {
            highlightPending = true;
        } else {
            highlight();
        }
    }

    /**
     * Comments are italic, keywords and doc tokens bold; NULL and any style without its own case
     * use the plain foreground color.
     */
    private String styleFor(CodeSyntaxModel.Style style, boolean dark) {
        Palette palette = palette(dark);
        switch (style) {
            case COMMENT:
                return "-fx-fill: " + palette.comment() + "; -fx-font-style: italic;";
            case STRING:
                return "-fx-fill: " + palette.string() + ";";
            case KEYWORD:
                return "-fx-fill: " + palette.keyword() + "; -fx-font-weight: bold;";
            case FUNCTION:
                return "-fx-fill: " + palette.function() + ";";
            case VARIABLE:
                return "-fx-fill: " + palette.variable() + ";";
            case BOOLEAN:
                return "-fx-fill: " + palette.booleanValue() + ";";
            case NULL:
                return "-fx-fill: " + palette.foreground() + ";";
            case DOC:
                return "-fx-fill: " + palette.doc() + "; -fx-font-weight: bold;";
            case TYPE:
                return "-fx-fill: " + palette.type() + ";";
            case SPECIAL:
                return "-fx-fill: " + palette.special() + ";";
            default:
                return "-fx-fill: " + palette.foreground() + ";";
        }
    }

    /**
     * Matching ignores case and surrounding spaces.
     */
    private String supportedTheme(String name) {
        if (name == null) {
            return "ZIDE";
        }
        switch (name.trim().toUpperCase(Locale.ROOT)) {
            case "SOLARIZED":
            case "GITHUB":
            case "DRACULA":
            case "MONOKAI":
            case "NORD":
            case "PURPLES AND GREENS":
                return name.trim().toUpperCase(Locale.ROOT);
            default:
                return "ZIDE";
        }
    }

    private Palette palette(boolean dark) {
        // Palette arguments, in order: background, gutter, foreground, comment, string, keyword,
        // function, variable, boolean, type, doc, special.
        String selected = dark ? darkTheme : lightTheme;
        // Each theme has its own dark and light palette; anything else falls back to ZIDE.
        if ("SOLARIZED".equals(selected)) {
            return dark
                    ? new Palette("#002b36", "#073642", "#eee8d5", "#586e75", "#2aa198", "#859900",
                    "#268bd2", "#b58900", "#d33682", "#6c71c4", "#eee8d5", "#2aa198")
                    : new Palette("#fdf6e3", "#e9e4d3", "#657b83", "#93a1a1", "#2aa198", "#859900",
                    "#268bd2", "#b58900", "#d33682", "#6c71c4", "#586e75", "#2aa198");
        }
        if ("GITHUB".equals(selected)) {
            return dark
                    ? new Palette("#0d1117", "#161b22", "#e6edf3", "#8b949e", "#a5d6ff", "#ff7b72",
                    "#d2a8ff", "#79c0ff", "#f778ba", "#d2a8ff", "#e6edf3", "#7ee787")
                    : new Palette("#ffffff", "#edf0f3", "#24292f", "#6e7781", "#0a3069", "#0a3069",
                    "#8250df", "#0550ae", "#cf222e", "#8250df", "#24292f", "#116329");
        }
        if ("DRACULA".equals(selected)) {
            return dark
                    ? new Palette("#282a36", "#21222c", "#f8f8f2", "#6272a4", "#f1fa8c", "#ff79c6",
                    "#50fa7b", "#8be9fd", "#bd93f9", "#ffb86c", "#8be9fd", "#8be9fd")
                    : new Palette("#faf9fc", "#e8e6ee", "#282a36", "#777184", "#7259a5", "#a33272",
                    "#347d45", "#276e80", "#8b5cf6", "#7259a5", "#282a36", "#347d45");
        }
        if ("MONOKAI".equals(selected)) {
            return dark
                    ? new Palette("#272822", "#20211b", "#f8f8f2", "#75715e", "#e6db74", "#f92672",
                    "#a6e22e", "#66d9ef", "#ae81ff", "#fd971f", "#a1efe4", "#a1efe4")
                    : new Palette("#fffef7", "#ece8d6", "#272822", "#898775", "#806900", "#c2185b",
                    "#527a16", "#007b8a", "#7540a8", "#b45f06", "#297c72", "#297c72");
        }
        if ("NORD".equals(selected)) {
            return dark
                    ? new Palette("#2e3440", "#272c36", "#d8dee9", "#616e88", "#a3be8c", "#81a1c1",
                    "#88c0d0", "#d8dee9", "#b48ead", "#ebcb8b", "#8fbcbb", "#8fbcbb")
                    : new Palette("#f8fafc", "#e7edf3", "#2e3440", "#788398", "#4f772d", "#365f91",
                    "#3d7c88", "#405a77", "#8b5c8e", "#8b5c8e", "#2e3440", "#3d7c88");
        }
        if ("PURPLES AND GREENS".equals(selected)) {
            return dark
                    ? new Palette("#191724", "#1f1d2e", "#c4c1d4", "#817a9a", "#66d9b5", "#a78bfa",
                    "#5eead4", "#f6a15c", "#f6c177", "#b8a1ff", "#9b8cff", "#6ee7b7")
                    : new Palette("#fffaf3", "#f2e9de", "#575279", "#9893a5", "#56949f", "#907aa9",
                    "#286983", "#575279", "#ea9d34", "#907aa9", "#286983", "#d7827e");
        }
        // The ZIDE palettes, used for "ZIDE" and for every unmatched name.
        return dark
                ? new Palette("#282d37", "#21262f", "#e6edf3", "#aaaaaa", "#c678dd", "#ff5572",
                "#61afef", "#66d9ef", "#bd93f9", "#e5c07b", "#2e9faf", "#00c800")
                : new Palette("#ffffff", "#e9edf2", "#000000", "#008000", "#a31515", "#af00db",
                "#795e26", "#001080", "#0000ff", "#267f99", "#008000", "#af00db");
    }

    private void updateAutoComplete() {
        // With no words to offer, or without focus, any open popup is closed.
        if (autoCompleteItems.isEmpty() && documentAutoCompleteItems.isEmpty() || !editor.isFocused()) {
            hideAutoComplete();
            return;
        }
        // Also records autoCompleteStart, from which acceptSuggestion later replaces text.
        String prefix = currentAutoCompletePrefix();
        if (prefix.length() < 1) {
            hideAutoComplete();
            return;
        }
        // Match case-insensitively, but skip an item identical to what is already typed.
        String foldedPrefix = prefix.toLowerCase(Locale.ROOT);
        visibleSuggestions = new ArrayList<>();
        // A linked set keeps static items ahead of document items and drops names present in both.
        LinkedHashSet<String> candidates = new LinkedHashSet<>(autoCompleteItems.keySet());
        candidates.addAll(documentAutoCompleteItems.keySet());
        for (String item : candidates) {
            // Typed "pr" matches "print" and "Process", but typing exactly "print" does not list
            // "print" itself.
            if (item.toLowerCase(Locale.ROOT).startsWith(foldedPrefix) && !item.equals(prefix)) {
                visibleSuggestions.add(item);
            }
        }
        // Sorted case-insensitively, then cut to the first 12.
        visibleSuggestions.sort(Comparator.comparing(String::toLowerCase));
        if (visibleSuggestions.size() > 12) {
            visibleSuggestions = new ArrayList<>(visibleSuggestions.subList(0, 12));
        }
        if (visibleSuggestions.isEmpty()) {
            hideAutoComplete();
            return;
        }
        // Selection restarts at the top each time the list is rebuilt from typing.
        selectedSuggestion = 0;
        rebuildAutoCompletePopup();
        // Shown below the caret's left edge; without caret bounds no popup appears.
        editor.getCaretBounds().ifPresent(bounds -> autoCompletePopup.show(editor, bounds.getMinX(), bounds.getMaxY()));
    }

    private void updateAutoCompletionPreview() {
        hideCompletionPreview();
        if (autoCompletionRules.isEmpty()) {
            return;
        }
        int caret = editor.getCaretPosition();
        String text = editor.getText();
        // Needs at least one character before the caret.
        if (caret < 1 || caret > text.length()) {
            return;
        }
        int start = caret;
        while (start > 0 && isAutoCompleteCharacter(text.charAt(start - 1))) {
            start--;
        }
        for (AutoCompletionRule rule : autoCompletionRules.values()) {
            // A rule matches only when its trigger equals the whole identifier run ending at the
            // caret, so a trigger containing other characters cannot match here.
            if (start + rule.trigger().length() == caret
                    && text.regionMatches(start, rule.trigger(), 0, rule.trigger().length())
                    && (start <= 0 || !isAutoCompleteCharacter(text.charAt(start - 1)))) {
                // Only whitespace may precede the trigger on its line: "    if" shows a preview,
                // but "x = if" does not.
                int lineStart = text.lastIndexOf('\n', Math.max(0, start - 1)) + 1;
                if (!text.substring(lineStart, start).trim().isEmpty()) {
                    continue;
                }
                // Shows the insertion's first line after the first trigger-length characters, with
                // ${label} reduced to label: trigger "if" and insertion "if (${cond}) {\n}"
                // preview " (cond) {".
                String firstLine = renderCompletionPreview(rule.insertion()
                        .substring(Math.min(rule.trigger().length(), rule.insertion().length()))
                        .split("\\n", 2)[0]);
                if (firstLine.isEmpty()) {
                    continue;
                }
                previewedRule = rule;
                previewStart = start;
                completionPreview.setText(firstLine);
                // Caret bounds pass through scene coordinates into editorSurface coordinates,
                // placing the ghost text at the caret's right edge and top.
                editor.getCaretBounds().ifPresent(bounds -> {
                    Point2D scenePoint = editor.localToScene(bounds.getMaxX(), bounds.getMinY());
                    Point2D overlayPoint = editorSurface.sceneToLocal(scenePoint);
                    completionPreview.setTranslateX(overlayPoint.getX());
                    completionPreview.setTranslateY(overlayPoint.getY());
                    completionPreview.setVisible(true);
                });
                autoCompletePopup.hide();
                return;
            }
        }
    }

    private String renderCompletionPreview(String text) {
        return text.replaceAll("\\$\\{([^}]+)}", "$1");
    }

    private void acceptCompletionPreview() {
        if (previewedRule == null || previewStart < 0) {
            return;
        }
        AutoCompletionRule rule = previewedRule;
        int start = previewStart;
        // The typed trigger, from previewStart to the caret, is replaced by the whole insertion.
        int end = editor.getCaretPosition();
        // Indent is added before placeholders are expanded, so placeholder offsets already count
        // the inserted indentation.
        String rawInsertion = applyCurrentLineIndent(rule.insertion(), editor.getText(), start);
        ExpandedCompletion expanded = expandCompletion(rawInsertion, rule.caretOffset());
        String insertion = expanded.text();
        int offset = expanded.caretOffset();
        // Listeners skip placeholder and preview work during the replacement; the new placeholders
        // are then built from expansion offsets shifted by start.
        applyingAutoCompletionRule = true;
        try {
            editor.replaceText(start, end, insertion);
            completionPlaceholders.clear();
            for (CompletionPlaceholder placeholder : expanded.placeholders()) {
                completionPlaceholders.add(new CompletionPlaceholder(
                        start + placeholder.start(), start + placeholder.end(), placeholder.label()));
            }
            activePlaceholder = -1;
            editor.moveTo(Math.min(start + offset, editor.getLength()));
            // Selects the first placeholder at or after the new caret, if there is one.
            selectNextPlaceholder(start + offset);
        } finally {
            // Reset in finally so a failure during insertion does not leave the listeners switched
            // off.
            applyingAutoCompletionRule = false;
            hideCompletionPreview();
            applyCompletionPlaceholderStyles();
        }
    }

    /**
     * Strips ${label} markers, keeping each label as text and recording its range, and maps the
     * raw caret offset onto the expanded text: "f(${x})" with caret 4 gives "f(x)", placeholder
     * [2,3) and caret 3.
     */
    private ExpandedCompletion expandCompletion(String insertion, int rawCaretOffset) {
        StringBuilder text = new StringBuilder();
        List<CompletionPlaceholder> placeholders = new ArrayList<>();
        int visibleCaretOffset = 0;
        for (int i = 0; i < insertion.length(); i++) {
            // A marker needs a closing brace and a non-empty label; "${}" or an unclosed "${" is
            // copied literally.
            if (i + 3 < insertion.length() && insertion.startsWith("${", i)) {
                int close = insertion.indexOf('}', i + 2);
                if (close > i + 2) {
                    String label = insertion.substring(i + 2, close);
                    int placeholderStart = text.length();
                    text.append(label);
                    placeholders.add(new CompletionPlaceholder(
                            placeholderStart, text.length(), label));
                    // A caret inside or after a marker advances by at most the label length, so a
                    // caret within the marker syntax lands within the label.
                    if (rawCaretOffset > i) {
                        visibleCaretOffset = Math.min(text.length(),
                                visibleCaretOffset + Math.max(0, Math.min(
                                        rawCaretOffset - i, label.length())));
                    }
                    i = close;
                    continue;
                }
            }
            text.append(insertion.charAt(i));
            if (i < rawCaretOffset) {
                visibleCaretOffset++;
            }
        }
        // A caret at or past the raw end goes to the end of the expanded text.
        if (rawCaretOffset >= insertion.length()) {
            visibleCaretOffset = text.length();
        }
        return new ExpandedCompletion(text.toString(), visibleCaretOffset, placeholders);
    }

    private void updateCompletionPlaceholders(String oldText, String newText) {
        if (completionPlaceholders.isEmpty() || oldText.equals(newText)) {
            return;
        }
        // The changed region is found as the common prefix and common suffix of old and new text;
        // delta is the change in length.
        int prefix = 0;
        int maxPrefix = Math.min(oldText.length(), newText.length());
        while (prefix < maxPrefix
                && oldText.charAt(prefix) == newText.charAt(prefix)) {
            prefix++;
        }
        int oldSuffix = oldText.length();
        int newSuffix = newText.length();
        while (oldSuffix > prefix && newSuffix > prefix
                && oldText.charAt(oldSuffix - 1) == newText.charAt(newSuffix - 1)) {
            oldSuffix--;
            newSuffix--;
        }
        int delta = (newSuffix - prefix) - (oldSuffix - prefix);
        List<CompletionPlaceholder> adjusted = new ArrayList<>();
        for (CompletionPlaceholder placeholder : completionPlaceholders) {
            // Placeholders wholly before the edit stay, those wholly after shift by delta, and any
            // overlapping it are dropped: typing one character at offset 2 moves [4,7) to [5,8),
            // while replacing a placeholder's selected text drops it.
            if (placeholder.end() <= prefix) {
                adjusted.add(placeholder);
            } else if (placeholder.start() >= oldSuffix) {
                adjusted.add(new CompletionPlaceholder(
                        placeholder.start() + delta, placeholder.end() + delta, placeholder.label()));
            }
        }
        // Indices shift when placeholders are dropped, so the active index is then reset and the
        // next Tab goes on from the caret.
        if (activePlaceholder >= adjusted.size() || adjusted.size() != completionPlaceholders.size()) {
            activePlaceholder = -1;
        }
        completionPlaceholders.clear();
        completionPlaceholders.addAll(adjusted);
        applyCompletionPlaceholderStyles();
    }

    private void activatePlaceholderAtCaret() {
        if (completionPlaceholders.isEmpty() || applyingAutoCompletionRule) {
            return;
        }
        int caret = editor.getCaretPosition();
        for (int index = 0; index < completionPlaceholders.size(); index++) {
            CompletionPlaceholder placeholder = completionPlaceholders.get(index);
            // The end is inclusive here, so a caret just after a placeholder also selects it.
            if (caret >= placeholder.start() && caret <= placeholder.end()) {
                activePlaceholder = index;
                editor.selectRange(placeholder.start(), placeholder.end());
                return;
            }
        }
    }

    private void selectNextPlaceholder(int position) {
        for (int index = 0; index < completionPlaceholders.size(); index++) {
            CompletionPlaceholder placeholder = completionPlaceholders.get(index);
            // Placeholders are in document order, so this picks the nearest one at or after the
            // position.
            if (placeholder.start() >= position) {
                activePlaceholder = index;
                editor.selectRange(placeholder.start(), placeholder.end());
                return;
            }
        }
        activePlaceholder = -1;
        applyCompletionPlaceholderStyles();
    }

    private void advancePlaceholder() {
        if (completionPlaceholders.isEmpty()) {
            return;
        }
        // Searching from the end of the active placeholder sends the next Tab to the following
        // one; with none active the search starts at the caret.
        int position = activePlaceholder >= 0 && activePlaceholder < completionPlaceholders.size()
                ? completionPlaceholders.get(activePlaceholder).end()
                : editor.getCaretPosition();
        selectNextPlaceholder(position);
    }

    private void applyCompletionPlaceholderStyles() {
        // Styles are set on the FX thread, so calls from elsewhere are reposted.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::applyCompletionPlaceholderStyles);
            return;
        }
        String color = darkMode ? "#aab5c2" : "#66717d";
        String background = darkMode ? "#2b333d" : "#eef2f5";
        String border = darkMode ? "#596777" : "#b8c1ca";
        visualChangeSuspension.suspendWhile(() -> {
            for (CompletionPlaceholder placeholder : completionPlaceholders) {
                // Ranges outside the document, or empty ones, are skipped.
                if (placeholder.start() >= 0
                        && placeholder.end() <= editor.getLength()
                        && placeholder.start() < placeholder.end()) {
                    editor.setStyle(placeholder.start(), placeholder.end(), "-fx-fill: " + color
                            + "; -fx-font-style: italic; "
                            + "-rtfx-background-color: " + background + "; "
                            + "-rtfx-border-stroke: " + border + "; "
                            + "-rtfx-border-width: 1; "
                            + "-rtfx-border-radius: 5;");
                }
            }
        });
    }

    private void hideCompletionPreview() {
        previewedRule = null;
        previewStart = -1;
        completionPreview.setVisible(false);
        completionPreview.setText("");
    }

    private String applyCurrentLineIndent(String insertion, String text, int triggerStart) {
        // Copies the leading spaces and tabs of the trigger's line after each newline of the
        // insertion: on "    if", the insertion "if {\n}" becomes "if {\n    }".
        int lineStart = text.lastIndexOf('\n', Math.max(0, triggerStart - 1)) + 1;
        StringBuilder indent = new StringBuilder();
        while (lineStart < text.length()
                && (text.charAt(lineStart) == ' ' || text.charAt(lineStart) == '\t')) {
            indent.append(text.charAt(lineStart++));
        }
        if (indent.length() == 0) {
            return insertion;
        }
        return insertion.replace("\n", "\n" + indent);
    }

    private String currentAutoCompletePrefix() {
        String text = editor.getText();
        int caret = editor.getCaretPosition();
        int start = caret;
        while (start > 0 && isAutoCompleteCharacter(text.charAt(start - 1))) {
            start--;
        }
        autoCompleteStart = start;
        return text.substring(start, caret);
    }

    private static boolean isAutoCompleteCharacter(char character) {
        // Letters, digits, '_' and '$' form the words used by both completion and trigger
        // matching.
        return Character.isLetterOrDigit(character) || character == '_' || character == '$';
    }

    private void rebuildAutoCompletePopup() {
        autoCompletePopup.getItems().clear();
        autoCompletePopup.setStyle("-fx-padding: 1px; -fx-background-insets: 0;");
        double suggestionFontSize = 13;
        // Row width is estimated from the longest suggestion at 13 × 0.62 px per character plus
        // 14, clamped to 56..280; ten characters give about 94.6.
        double rowWidth = visibleSuggestions.stream()
                .mapToInt(String::length)
                .max()
                .orElse(1) * suggestionFontSize * 0.62 + 14;
        rowWidth = Math.max(56, Math.min(280, rowWidth));
        for (int index = 0; index < visibleSuggestions.size(); index++) {
            int suggestionIndex = index;
            boolean selected = index == selectedSuggestion;
            Label label = new Label(visibleSuggestions.get(index));
            label.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
            label.setMinHeight(22);
            label.setPrefHeight(22);
            label.setMaxHeight(22);
            label.setPrefWidth(rowWidth);
            label.setMaxWidth(rowWidth);
            label.setStyle(autoCompleteItemStyle(selected));
            CustomMenuItem item = new CustomMenuItem(label, true);
            item.setStyle("-fx-padding: 0; -fx-background-insets: 0; -fx-background-radius: 0; -fx-background-color: transparent;");
            // Each row captures its own index, so clicking it accepts that suggestion.
            item.setOnAction(event -> acceptSuggestion(suggestionIndex));
            autoCompletePopup.getItems().add(item);
        }
    }

    private String autoCompleteItemStyle(boolean selected) {
        // Selected rows get a separate text color only in light mode; in dark mode all rows share
        // one.
        String foreground = selected && !darkMode ? "#17313b" : (darkMode ? "#edf1f5" : "#252a31");
        String background = selected
                ? (darkMode ? "#07566f" : "#dceef5")
                : (darkMode ? "#252a33" : "#ffffff");
        return "-fx-font-family: 'Menlo', 'JetBrains Mono', 'Consolas', 'Monospaced'; "
                + "-fx-font-size: 13px; "
                + "-fx-font-style: normal; "
                + "-fx-alignment: center-left; "
                + "-fx-padding: 1 5 1 5; "
                + "-fx-background-insets: 0; "
                + "-fx-background-radius: 3; "
                + "-fx-background-color: " + background + "; "
                + "-fx-text-fill: " + foreground + ";";
    }

    private void handleAutoCompleteKeys(KeyEvent event) {
        // With no ghost text showing, Tab or Enter first re-checks for a trigger before the caret
        // and expands it right away.
        if (previewedRule == null && (event.getCode() == KeyCode.TAB || event.getCode() == KeyCode.ENTER)) {
            updateAutoCompletionPreview();
            if (previewedRule != null) {
                acceptCompletionPreview();
                event.consume();
                return;
            }
        }
        // After an expansion, Tab and Enter move between placeholders instead of inserting text,
        // as long as placeholders remain ahead or the caret stands at one. With neither, the
        // placeholders are let go and the key goes on as usual.
        if (previewedRule == null && !completionPlaceholders.isEmpty()
                && (event.getCode() == KeyCode.TAB || event.getCode() == KeyCode.ENTER)) {
            int caret = editor.getCaretPosition();
            boolean atPlaceholder = completionPlaceholders.stream()
                    .anyMatch(placeholder -> caret >= placeholder.start() && caret <= placeholder.end());
            advancePlaceholder();
            if (activePlaceholder >= 0 || atPlaceholder) {
                event.consume();
                return;
            }
            completionPlaceholders.clear();
        }
        if (previewedRule != null) {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                acceptCompletionPreview();
                event.consume();
                return;
            }
            if (event.getCode() == KeyCode.ESCAPE) {
                hideCompletionPreview();
                event.consume();
                return;
            }
        }
        // The remaining keys matter only while the popup is open; otherwise they reach the text
        // area untouched.
        if (!autoCompletePopup.isShowing()) {
            return;
        }
        if (event.getCode() == KeyCode.DOWN || event.getCode() == KeyCode.UP) {
            int direction = event.getCode() == KeyCode.DOWN ? 1 : -1;
            // floorMod wraps around: with 5 suggestions, Up from 0 gives 4 and Down from 4 gives
            // 0; the popup is rebuilt to restyle the selected row.
            selectedSuggestion = Math.floorMod(selectedSuggestion + direction, visibleSuggestions.size());
            rebuildAutoCompletePopup();
            event.consume();
        } else if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
            acceptSuggestion(selectedSuggestion);
            event.consume();
        } else if (event.getCode() == KeyCode.ESCAPE) {
            hideAutoComplete();
            event.consume();
        }
    }

    private void acceptSuggestion(int index) {
        // Needs a valid row and a recorded prefix start; hiding the popup resets the start to -1.
        if (index < 0 || index >= visibleSuggestions.size() || autoCompleteStart < 0) {
            return;
        }
        // Replaces the typed prefix, from autoCompleteStart to the caret, with the chosen word.
        editor.replaceText(autoCompleteStart, editor.getCaretPosition(), visibleSuggestions.get(index));
        hideAutoComplete();
    }

    private void hideAutoComplete() {
        autoCompletePopup.hide();
        visibleSuggestions = new ArrayList<>();
        autoCompleteStart = -1;
    }

    /**
     * Autocomplete item categories.
     */
    public enum AutoCompleteItemType {
        /**
         * Stored with each item, with Keyword and Variable as the defaults; nothing here uses the
         * type when suggestions are shown.
         */
        Keyword,
        Type,
        Function,
        Variable,
        Doc
    }

    /**
     * Trigger word, the text that replaces it, and a caret offset within the raw insertion,
     * clamped when the rule is added.
     */
    private static final class AutoCompletionRule {
        private final String trigger;
        private final String insertion;
        private final int caretOffset;

        private AutoCompletionRule(String trigger, String insertion, int caretOffset) {
            this.trigger = trigger;
            this.insertion = insertion;
            this.caretOffset = caretOffset;
        }

        private String trigger() {
            return trigger;
        }

        private String insertion() {
            return insertion;
        }

        private int caretOffset() {
            return caretOffset;
        }
    }

    /**
     * Start inclusive, end exclusive; relative to the insertion inside ExpandedCompletion, and
     * absolute document offsets once accepted.
     */
    private static final class CompletionPlaceholder {
        private final int start;
        private final int end;
        private final String label;

        private CompletionPlaceholder(int start, int end, String label) {
            this.start = start;
            this.end = end;
            this.label = label;
        }

        private int start() {
            return start;
        }

        private int end() {
            return end;
        }

        private String label() {
            return label;
        }
    }

    /**
     * Expanded insertion text with its caret offset and placeholder ranges, all relative to the
     * start of that text.
     */
    private static final class ExpandedCompletion {
        private final String text;
        private final int caretOffset;
        private final List<CompletionPlaceholder> placeholders;

        private ExpandedCompletion(
                String text,
                int caretOffset,
                List<CompletionPlaceholder> placeholders
        ) {
            this.text = text;
            this.caretOffset = caretOffset;
            this.placeholders = placeholders;
        }

        private String text() {
            return text;
        }

        private int caretOffset() {
            return caretOffset;
        }

        private List<CompletionPlaceholder> placeholders() {
            return placeholders;
        }
    }

    /**
     * The colors for one theme and mode, read by applyEditorStyle, the gutter factory and
     * styleFor.
     */
    private static final class Palette {
        private final String background;
        private final String gutter;
        private final String foreground;
        private final String comment;
        private final String string;
        private final String keyword;
        private final String function;
        private final String variable;
        private final String booleanValue;
        private final String type;
        private final String doc;
        private final String special;

        private Palette(
                String background,
                String gutter,
                String foreground,
                String comment,
                String string,
                String keyword,
                String function,
                String variable,
                String booleanValue,
                String type,
                String doc,
                String special
        ) {
            this.background = background;
            this.gutter = gutter;
            this.foreground = foreground;
            this.comment = comment;
            this.string = string;
            this.keyword = keyword;
            this.function = function;
            this.variable = variable;
            this.booleanValue = booleanValue;
            this.type = type;
            this.doc = doc;
            this.special = special;
        }

        private String background() { return background; }
        private String gutter() { return gutter; }
        private String foreground() { return foreground; }
        private String comment() { return comment; }
        private String string() { return string; }
        private String keyword() { return keyword; }
        private String function() { return function; }
        private String variable() { return variable; }
        private String booleanValue() { return booleanValue; }
        private String type() { return type; }
        private String doc() { return doc; }
        private String special() { return special; }
        /**
         * The gutter number color is the same for every theme and mode.
         */
        private String gutterForeground() { return "#858585"; }
    }
}
