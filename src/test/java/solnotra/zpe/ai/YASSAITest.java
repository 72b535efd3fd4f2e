package solnotra.zpe.ai;

import org.junit.jupiter.api.Test;
import solnotra.zpe.core.Scripts;
import solnotra.zpe.core.ai.ZPEAI;

import java.io.IOException;

import static org.junit.jupiter.api.Assertions.*;

class YASSAITest {

    @Test
    void everyAcceptanceCasePasses() {
        String report = YASSAITestPlatform.run();
        assertTrue(report.endsWith("42/42 tests passed"), report);
    }

    @Test
    void generatedProgramRunsThroughTheInterpreter() throws Exception {
        String code = ZPEAI.generate("display the first ten fibonacci numbers").text();
        assertEquals("0\n1\n1\n2\n3\n5\n8\n13\n21\n34\n", Scripts.run(code));
    }

    @Test
    void unknownRequestGivesTheProvidersIOException() {
        assertThrows(IOException.class, () -> ZPEAI.generate("paint a sunset"));
    }
}
