/*
 * Turns source text into a list of styled spans, using a language description made of word styles,
 * receiver-qualified member styles, comment markers, quote characters and variable prefix
 * characters. The configuration methods fill the maps and marker fields while holding the instance
 * lock, and snapshot copies all of them into a separate model. tokenize walks the text once from
 * left to right. At each position it tries, in this order: a heredoc block, a block comment, a
 * line comment, a symbolic keyword, a quoted string, a prefixed variable, a word, and finally a
 * single character. Adjacent spans with the same style are merged.
 */
package solnotra.codeeditor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Language-independent syntax vocabulary and tokenizer.
 * <p>
 * A model describes a language's comments, strings, special marks, and sets of styled words. Contextual
 * entries use a literal separator such as ::, so APPLICATION::Alert can have a different
 * style from an ordinary global name named Alert.
 * <p>
 * The tokenizer is syntax-agnostic. It applies language details supplied by vocabulary providers.
 */
public final class CodeSyntaxModel {

    /**
     * Semantic style assigned to a span.
     */
    public enum Style {
        NORMAL,
        COMMENT,
        STRING,
        KEYWORD,
        FUNCTION,
        VARIABLE,
        BOOLEAN,
        NULL,
        DOC,
        TYPE,
        SPECIAL
    }

    /**
     * Contiguous region with one style.
     */
    public static final class Span {
        /**
         * Number of characters covered, always positive because add drops zero or negative
         * lengths.
         */
        private final int length;
        private final Style style;

        Span(int length, Style style) {
            this.length = length;
            this.style = style;
        }

        public int getLength() {
            return length;
        }

        public Style getStyle() {
            return style;
        }
    }

    /**
     * Every registered word, looked up by exact, case-sensitive text when tokenize reads a word.
     */
    private final Map<String, Style> keywords = new LinkedHashMap<>();
    /**
     * Subset of keywords whose first character is not a letter or underscore; tokenize matches
     * these by prefix instead of by whole word.
     */
    private final Map<String, Style> symbolicKeywords = new LinkedHashMap<>();
    /**
     * Receiver name, then member name, then the style used when the member follows that receiver
     * and the separator.
     */
    private final Map<String, Map<String, Style>> contextualKeywords = new LinkedHashMap<>();
    private final List<String> lineCommentMarkers = new ArrayList<>();
    /**
     * An empty start marker turns block-comment detection off.
     */
    private String blockCommentStart = "";
    private String blockCommentEnd = "";
    /**
     * Each character here opens a string that is closed by the same character.
     */
    private String quoteDelimiters = "\"'";
    private String variableDelimiters = "$";
    /**
     * An empty separator turns contextual lookup off.
     */
    private String contextSeparator = "::";

    /**
     * Removes all non-contextual word styles.
     */
    public synchronized void clearKeywords() {
        keywords.clear();
        symbolicKeywords.clear();
    }

    /**
     * Removes all contextual styles.
     */
    public synchronized void clearContextualKeywords() {
        contextualKeywords.clear();
    }

    /**
     * Adds or replaces one word style.
     */
    public synchronized void addKeyword(String word, Style style) {
        if (word == null || word.isEmpty() || style == null) {
            return;
        }

        // The word is always stored here, so a symbolic word is also found by an exact lookup.
        keywords.put(word, style);
        if (!isWordStart(word.charAt(0))) {
            symbolicKeywords.put(word, style);
        }
    }

    /**
     * Adds a collection of words with one style.
     */
    public synchronized void addKeywords(Collection<String> words, Style style) {
        if (words == null) {
            return;
        }

        for (String word : words) {
            // Null or empty entries are skipped by addKeyword; a repeated word takes the style of
            // its last occurrence.
            addKeyword(word, style);
        }
    }

    /**
     * Registers one member in a receiver-qualified vocabulary.
     */
    public synchronized void addContextualKeyword(String context, String member, Style style) {
        if (context == null || context.isEmpty() || member == null || member.isEmpty() || style == null) {
            return;
        }

        // Registering the same member again for the same context replaces its style.
        contextualKeywords.computeIfAbsent(context, ignored -> new LinkedHashMap<>()).put(member, style);
    }

    /**
     * Defines the text that separates a receiver from a member.
     */
    public synchronized void setContextSeparator(String separator) {
        contextSeparator = separator == null ? "" : separator;
    }

    /**
     * Defines line-comment markers, ignoring null or empty markers.
     */
    public synchronized void setLineCommentMarkers(String... markers) {
        // Replaces the previous markers. They are tried in the given order, and the first one that
        // matches wins.
        lineCommentMarkers.clear();
        if (markers == null) {
            return;
        }

        for (String marker : markers) {
            if (marker != null && !marker.isEmpty()) {
                lineCommentMarkers.add(marker);
            }
        }
    }

    /**
     * Defines block-comment markers; an empty start marker disables block comments.
     */
    public synchronized void setBlockCommentMarkers(String start, String end) {
        blockCommentStart = start == null ? "" : start;
        blockCommentEnd = end == null ? "" : end;
    }

    /**
     * Sets regular string delimiters; characters are delimiters, not one required pair.
     */
    public synchronized void setQuoteDelimiters(String delimiters) {
        quoteDelimiters = delimiters == null ? "" : delimiters;
    }

    /**
     * Sets prefix characters that introduce a variable or data reference. When this is "$", the character
     * begins $IDENT; supply an empty string for languages where $ is ordinary or unused.
     */
    public synchronized void setVariableDelimiters(String delimiters) {
        variableDelimiters = delimiters == null ? "" : delimiters;
    }

    /**
     * Copies each inner contextual map as well, so members added to the original afterwards do not
     * appear in the copy.
     */
    public synchronized CodeSyntaxModel snapshot() {
        CodeSyntaxModel snapshot = new CodeSyntaxModel();
        snapshot.keywords.putAll(keywords);
        snapshot.symbolicKeywords.putAll(symbolicKeywords);
        contextualKeywords.forEach((context, members) ->
            snapshot.contextualKeywords.put(context, new LinkedHashMap<>(members)));
        snapshot.lineCommentMarkers.addAll(lineCommentMarkers);
        snapshot.blockCommentStart = blockCommentStart;
        snapshot.blockCommentEnd = blockCommentEnd;
        snapshot.quoteDelimiters = quoteDelimiters;
        snapshot.variableDelimiters = variableDelimiters;
        snapshot.contextSeparator = contextSeparator;
        return snapshot;
    }

    /**
     * Creates a contiguous style map for the full text.
     */
    public List<Span> tokenize(String source) {
        // Null or empty input yields an empty list.
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }

        List<Span> spans = new ArrayList<>();
        int index = 0;

        while (index < source.length()) {
            // Checked first so the lines inside a heredoc are never read as comments, quotes or
            // words.
            int heredocEnd = heredocEnd(source, index);
            if (heredocEnd >= 0) {
                add(spans, heredocEnd - index, Style.STRING);
                index = heredocEnd;
            } else if (!blockCommentStart.isEmpty() && source.startsWith(blockCommentStart, index)) {
                int end = source.indexOf(blockCommentEnd, index + blockCommentStart.length());
                end = end < 0 ? source.length() : end + blockCommentEnd.length();
                add(spans, end - index, Style.COMMENT);
                index = end;
            } else {
                String marker = lineCommentAt(source, index);
                if (marker != null) {
                    // The newline itself is left out of the comment and later becomes a
                    // one-character NORMAL span.
                    int end = source.indexOf('\n', index);
                    end = end < 0 ? source.length() : end;
                    add(spans, end - index, Style.COMMENT);
                    index = end;
                } else {
                    char current = source.charAt(index);
                    // Only characters that cannot start a word are tried against symbolic
                    // keywords, because no symbolic keyword begins with a letter or underscore.
                    // When several entries match, the first one registered wins.
                    Map.Entry<String, Style> symbol = isWordStart(current) ? null : symbolicKeywordAt(source, index);
                    if (symbol != null) {
                        add(spans, symbol.getKey().length(), symbol.getValue());
                        index += symbol.getKey().length();
                    } else if (quoteDelimiters.indexOf(current) >= 0) {
                        int end = quotedEnd(source, index, current);
                        add(spans, end - index, Style.STRING);
                        index = end;
                    } else if (variableDelimiters.indexOf(current) >= 0 && index + 1 < source.length()
                        && isWordStart(source.charAt(index + 1))) {
                        int end = wordEnd(source, index + 1);
                        add(spans, end - index, Style.VARIABLE);
                        index = end;
                    } else if (isWordStart(current)) {
                        int end = wordEnd(source, index);
                        String word = source.substring(index, end);
                        // Priority order is the contextual member style, then the plain keyword
                        // style, then case-insensitive true/false/null. For example, "TRUE"
                        // becomes BOOLEAN unless "TRUE" itself is registered as a keyword.
                        Style style = contextualStyle(source, index, word);
                        if (style == null) {
                            style = keywords.get(word);
                        }
                        if (style == null && ("true".equalsIgnoreCase(word) || "false".equalsIgnoreCase(word))) {
                            style = Style.BOOLEAN;
                        }
                        if (style == null && "null".equalsIgnoreCase(word)) {
                            style = Style.NULL;
                        }
                        add(spans, end - index, style == null ? Style.NORMAL : style);
                        index = end;
                    } else {
                        // Digits, spaces and other punctuation each become one-character spans;
                        // '@' and '#' are styled SPECIAL.
                        add(spans, 1, "@#".indexOf(current) >= 0 ? Style.SPECIAL : Style.NORMAL);
                        index++;
                    }
                }
            }
        }

        return spans;
    }

    private Map.Entry<String, Style> symbolicKeywordAt(String source, int index) {
        for (Map.Entry<String, Style> entry : symbolicKeywords.entrySet()) {
            String keyword = entry.getKey();
            // Comparing the first character first is a cheap filter before the full prefix
            // comparison.
            if (keyword.charAt(0) == source.charAt(index) && source.startsWith(keyword, index)) {
                return entry;
            }
        }
        return null;
    }

    private Style contextualStyle(String source, int wordStart, String word) {
        if (contextSeparator.isEmpty()) {
            return null;
        }

        // When no character precedes the separator, separatorStart is 0 or negative and there is
        // no room for a receiver.
        int separatorStart = wordStart - contextSeparator.length();
        if (separatorStart <= 0 || !source.startsWith(contextSeparator, separatorStart)) {
            return null;
        }

        int receiverStart = separatorStart;
        // Scans back over letters, digits and underscores. For "APP::Alert" the word starts at 5,
        // the separator at 3, and the receiver is "APP". An empty receiver never matches, because
        // addContextualKeyword rejects empty contexts.
        while (receiverStart > 0 && isWordPart(source.charAt(receiverStart - 1))) {
            receiverStart--;
        }

        Map<String, Style> members = contextualKeywords.get(source.substring(receiverStart, separatorStart));
        return members == null ? null : members.get(word);
    }

    private String lineCommentAt(String source, int index) {
        for (String marker : lineCommentMarkers) {
            if (source.startsWith(marker, index)) {
                return marker;
            }
        }
        return null;
    }

    private static int heredocEnd(String source, int startIndex) {
        // A heredoc starts only where "<<" stands alone on its line (ignoring surrounding
        // whitespace); any other "<<" returns -1 and is tokenized normally.
        if (!source.startsWith("<<", startIndex)) {
            return -1;
        }

        int lineStart = startIndex;
        while (lineStart > 0 && source.charAt(lineStart - 1) != '\n') {
            lineStart--;
        }
        int lineEnd = source.indexOf('\n', startIndex);
        if (lineEnd < 0) {
            lineEnd = source.length();
        }
        if (!source.substring(lineStart, lineEnd).trim().equals("<<")) {
            return -1;
        }

        int cursor = lineEnd < source.length() ? lineEnd + 1 : lineEnd;
        // Looks for a later line that trims to ">>" or ">>)". The returned end lies past that
        // line's newline, so the whole terminator line is part of the string; with no terminator,
        // the string runs to the end of the text.
        while (cursor < source.length()) {
            int next = source.indexOf('\n', cursor);
            if (next < 0) {
                next = source.length();
            }
            String line = source.substring(cursor, next).trim();
            if (line.equals(">>") || line.equals(">>)")) {
                return next < source.length() ? next + 1 : next;
            }
            cursor = next < source.length() ? next + 1 : next;
        }
        return source.length();
    }

    private static int quotedEnd(String source, int start, char q) {
        int index = start + 1;
        while (index < source.length()) {
            // A backslash skips the next character, so an escaped quote does not close the string.
            // The loop stops just after the closing quote; strings may span newlines. For `"a\"b"`
            // this returns 6.
            if (source.charAt(index) == '\\') index += 2;
            else if (source.charAt(index++) == q) break;
        }
        // A trailing backslash can push index past the end, so the result is capped at the text
        // length.
        return Math.min(index, source.length());
    }

    private static boolean isWordStart(char value) {
        // Character.isLetter accepts non-ASCII letters; digits can continue a word but cannot
        // start one.
        return Character.isLetter(value) || value == '_';
    }

    private static boolean isWordPart(char value) {
        return Character.isLetterOrDigit(value) || value == '_';
    }

    private static int wordEnd(String source, int start) {
        int index = start;
        while (index < source.length() && isWordPart(source.charAt(index))) {
            index++;
        }
        return index;
    }

    private static void add(List<Span> spans, int length, Style style) {
        if (length <= 0) return;
        // Merging with the previous span keeps the list short; for example, "a b" with no keywords
        // becomes a single NORMAL span of length 3.
        if (!spans.isEmpty() && spans.get(spans.size() - 1).style == style) {
            Span previous = spans.remove(spans.size() - 1);
            spans.add(new Span(previous.length + length, style));
        } else {
            spans.add(new Span(length, style));
        }
    }
}
