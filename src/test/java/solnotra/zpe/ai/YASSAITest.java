/*
 * Checks the ZPEAI code generator from three sides: the acceptance report of YASSAITestPlatform,
 * generated programs run through Scripts.run with their printed output compared, and requests it
 * cannot match raising IOException.
 */
package solnotra.zpe.ai;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.Scripts;
import solnotra.zpe.core.ai.ZPEAI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class YASSAITest {

    @Test
    void everyAcceptanceCasePasses() {
        String report = YASSAITestPlatform.run();
        // The report must end with all 42 of its 42 cases passed, and the whole report is shown on
        // failure.
        assertTrue(report.endsWith("42/42 tests passed"), report);
    }

    @Test
    void generatedProgramRunsThroughTheInterpreter() throws Exception {
        String code = ZPEAI.generate("display the first ten fibonacci numbers").text();
        assertEquals("0\n1\n1\n2\n3\n5\n8\n13\n21\n34\n", Scripts.run(code));
    }

    @Test
    void averageOfAListIsTakenOverTheNumbersEntered() throws Exception {
        String code = ZPEAI.generate("enter five numbers into a list and find their average").text();
        InputStream original = System.in;
        // Standard input is swapped for five lines, 1 to 5, so the program's average is 15 / 5 =
        // 3, printed as "Average: 3"; the finally block restores the original stream for later
        // tests.
        System.setIn(new ByteArrayInputStream("1\n2\n3\n4\n5\n".getBytes(StandardCharsets.UTF_8)));
        try {
            String printed = Scripts.run(code);
            assertTrue(printed.endsWith("Average: 3\n"), printed);
        } finally {
            System.setIn(original);
        }
    }

    @Test
    void unknownRequestGivesTheProvidersIOException() {
        // A request that names no program the generator knows is expected to fail with
        // IOException.
        assertThrows(IOException.class, () -> ZPEAI.generate("paint a sunset"));
        // "machine" names no platform, though it begins with "mac".
        assertThrows(IOException.class, () -> ZPEAI.generate("write a vending machine program"));
    }
}
