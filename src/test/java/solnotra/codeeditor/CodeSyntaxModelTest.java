package solnotra.codeeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import solnotra.codeeditor.CodeSyntaxModel.Style;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class CodeSyntaxModelTest {
    /**
     * Each span that is not plain text, as STYLE[text].
     */
    private static List<String> styled(CodeSyntaxModel model, String source) {
        List<String> spans = new ArrayList<>();
        int start = 0;
        for (CodeSyntaxModel.Span span : model.tokenize(source)) {
            if (span.getStyle() != Style.NORMAL) {
                spans.add(span.getStyle() + "[" + source.substring(start, start + span.getLength()) + "]");
            }
            // The offset advances for every span, NORMAL ones included, since those are skipped
            // only in the output; otherwise later substrings would be cut from the wrong place.
            start += span.getLength();
        }
        return spans;
    }

    private static CodeSyntaxModel yass() {
        CodeSyntaxModel model = new CodeSyntaxModel();
        model.setLineCommentMarkers("//");
        model.setBlockCommentMarkers("/*", "*/");
        model.addKeyword("if", Style.KEYWORD);
        model.addKeyword("end", Style.KEYWORD);
        return model;
    }

    @Test
    void variablesStringsCommentsAndKeywordsGetTheirStyles() {
        // The escaped quote stays inside the string, "ifx" gives no keyword because only whole
        // words match, and TRUE comes out as BOOLEAN even though yass() never adds it.
        assertEquals(List.of("KEYWORD[if]", "VARIABLE[$name]", "STRING[\"a \\\" b\"]", "COMMENT[// said]",
                        "COMMENT[/* x\n */]", "KEYWORD[end]", "KEYWORD[if]", "BOOLEAN[TRUE]"),
                styled(yass(), "if ($name == \"a \\\" b\") // said\n/* x\n */ end if ifx TRUE"));
    }

    @Test
    void aHeredocIsOneStringFromItsOpeningLineToItsClosingLine() {
        // The two leading spaces stay plain, and the string runs from "<<" through the ">>)" line
        // and its line break, so the comment marker and quote inside it start no comment or
        // string.
        assertEquals(List.of("VARIABLE[$t]", "STRING[<<\nif // \"x\n >>)\n]", "KEYWORD[end]"),
                styled(yass(), "$t = (\n  <<\nif // \"x\n >>)\nend"));
        // "<<" beside other text on its line opens no heredoc.
        assertEquals(List.of("VARIABLE[$a]", "KEYWORD[if]"), styled(yass(), "$a << if"));
    }

    @Test
    void aContextualKeywordIsStyledOnlyAfterItsReceiver() {
        CodeSyntaxModel model = yass();
        // The same word is registered both as contextual after Math and as a plain TYPE keyword,
        // so the test shows which style wins in each context.
        model.addContextualKeyword("Math", "random", Style.FUNCTION);
        model.addKeyword("random", Style.TYPE);
        assertEquals(List.of("FUNCTION[random]", "TYPE[random]", "TYPE[random]"),
                styled(model, "Math::random Other::random ::random"));
    }

    @Test
    void aSymbolicKeywordWinsOverQuotesAndVariables() {
        CodeSyntaxModel model = yass();
        model.addKeyword("->", Style.SPECIAL);
        model.addKeyword("$_", Style.KEYWORD);
        model.addKeyword("'", Style.TYPE);
        // "$o" ends before "->", the $_ keyword is matched ahead of a variable so the x after it
        // stays plain, and the lone quote is styled TYPE rather than opening a string.
        assertEquals(List.of("VARIABLE[$o]", "SPECIAL[->]", "KEYWORD[$_]", "TYPE[']"),
                styled(model, "$o->m $_x 'q"));
    }
}
