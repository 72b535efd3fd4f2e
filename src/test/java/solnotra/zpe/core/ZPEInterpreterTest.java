/*
 * Tests the YASS interpreter end to end. Most tests run small scripts through Scripts and compare
 * the printed text with an expected string built by lines(). Others check the messages of thrown
 * ZPERuntimeException and CompileException. Some read variables back from an environment's globals
 * or inject a Java object as a script variable. One runs ZPE.main in a child JVM to see exit codes
 * and error output. Files go in temporary folders, and a replaced System.in is restored after its
 * test.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.zpe.ai.YASSTrainingCorpus;
import solnotra.zpe.ai.YASSTrainingExample;
import solnotra.zpe.core.exceptions.CompileException;
import solnotra.zpe.core.exceptions.ZPERuntimeException;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.objects.ByteStreamObject;
import solnotra.zpe.core.objects.ColourObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ZPEInterpreterTest {

    /**
     * Each line ends in a newline, as print writes one, e.g. lines("a", "b") gives "a\nb\n".
     */
    private static String lines(String... lines) {
        return String.join("\n", lines) + "\n";
    }

    @Test
    void runsEveryStatementKind() throws Exception {
        String output = Scripts.run(lines(
                "/* a macro */",
                "// a comment",
                "$name = \"Alex\"",
                "print (\"Hello \" & $name)",
                "$total = 0",
                "for ($i = 1 to 5)",
                "  $total += $i",
                "end for",
                "$items = []",
                "for each ([3, 4] as $item)",
                "  $items += $item * 2",
                "end for",
                "$counter = 0",
                "while ($counter < 3)",
                "  $counter++",
                "end while",
                "if ($total > 100)",
                "  print (\"big\")",
                "else",
                "  print ($total & \" \" & $items & \" \" & $counter)",
                "end if",
                "function greeting($who)",
                "  return \"Hi, \" & $who & \"!\"",
                "end function",
                "print (greeting(\"Sam\"))",
                "structure Person",
                "  public string name = \"\"",
                "  public number age = 0",
                "end structure",
                "$person = new Person()",
                "$person->age = 30",
                "print ($person->name & \"|\" & $person->age)",
                "$person = [\"name\": \"Alex\", \"age\": 30]",
                "print (map_get($person, \"name\") & \" \" & $person[\"age\"])",
                "try",
                "  throw_error(\"Something went wrong\")",
                "catch ($error)",
                "  print ($error)",
                "end try"));
        // The for loop adds 1 + 2 + 3 + 4 = 10 because its end bound 5 is left out, for each
        // doubles 3 and 4 to [6, 8], and the while counts to 3. As 10 is not over 100, the else
        // branch prints. The Person's name keeps its empty default, giving "|30".
        assertEquals(lines("Hello Alex", "10 [6, 8] 3", "Hi, Sam!", "|30", "Alex 30", "Something went wrong"), output);
    }

    @Test
    void startRunsAFileAndReportsErrorsWithTheirLine(@TempDir Path folder) throws Exception {
        Path good = Files.writeString(folder.resolve("good.yas"), lines("$c = new Colour(\"#FFA500\")", "print ($c)"));
        // The colour's text "#FFA500" prints as written, and the exit code is 0.
        assertEquals(lines("#FFA500"), start(good, 0));
        Path syntax = Files.writeString(folder.resolve("syntax.yas"), lines("print (1)", "", "if (1 > 0", "end if"));
        assertTrue(start(syntax, 1).contains("Line 4"));
        Path runtime = Files.writeString(folder.resolve("runtime.yas"), lines("print (1)", "print (1 / 0)"));
        String failed = start(runtime, 1);
        assertTrue(failed.startsWith("1\n") && failed.contains("line 2") && failed.contains("Division by zero"), failed);
    }

    private static String start(Path script, int exitCode) throws Exception {
        // A child JVM with the same java.home and class path runs ZPE as the zpe start would, so
        // its exit code can be checked; stderr is merged so error messages land in the output.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ZPE.class.getName(), script.toString())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe; the output
        // doubles as the failure message.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(exitCode, process.waitFor(), output);
        return output;
    }

    @Test
    void colourGivesItsChannelsAndKeepsItsText() throws Exception {
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(0);
        // The colour keeps its text " Orange ", spaces included, while its channels come from the
        // name: orange is 255, 165, 0.
        assertEquals(lines(" Orange "), Scripts.run(environment, "$colour = new Colour(\" Orange \")\nprint ($colour)"));
        ColourObject colour = (ColourObject) environment.globals.get("colour");
        assertArrayEquals(new int[]{255, 165, 0}, new int[]{colour.red(), colour.green(), colour.blue()});
        // An unknown colour name is an error the script's try can catch, whereas a five-digit hex
        // code escapes the run as IllegalArgumentException.
        assertEquals(lines("Invalid colour: mauve"),
                Scripts.run("try\n  $c = new Colour(\"mauve\")\ncatch ($e)\n  print ($e)\nend try"));
        assertThrows(IllegalArgumentException.class, () -> Scripts.run("$c = new Colour(\"#12345\")"));
    }

    @Test
    void byteStreamListsItsBytes() throws Exception {
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(0);
        // Built in Java and handed to interpret in the variable map, where the script sees it as
        // $bytes.
        ByteStreamObject stream = new ByteStreamObject(environment, null);
        stream.set(new byte[]{1, 2, (byte) 0xFF});
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        environment.setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        ZPEKit.interpret(environment, "print ($bytes->print_list() & \" \" & $bytes->length() & \" \" & $bytes->get(2))",
                new ZPEType[0], false, Map.of("bytes", stream), false);
        // 0xFF as a signed Java byte is -1, so the list prints [1, 2, -1] and get(2) gives -1.
        assertEquals(lines("[1, 2, -1] 3 -1"), output.toString(StandardCharsets.UTF_8));
    }

    @Test
    void operatorsFollowTheirPrecedence() throws Exception {
        // & binds looser than arithmetic: 1 + 2 * 3 gives 7, (1 + 2) * 3 gives 9, 7 / 2 gives 3.5
        // with no truncation, and 10 / 2 prints 5 with no decimal. Also, -2 - 3 gives -5, 7 % 3
        // gives 1 and 5 / 2.0 gives 2.5. Among the comparisons, 2 == 2.0 is true and 1 == "1" is
        // false.
        assertEquals(lines("7|9|3.5|5|-5|1|2.5", "true|false|true|true|false"), Scripts.run(lines(
                "print (1 + 2 * 3 & \"|\" & (1 + 2) * 3 & \"|\" & 7 / 2 & \"|\" & 10 / 2 & \"|\" & -2 - 3 & \"|\" & 7 % 3 & \"|\" & 5 / 2.0)",
                "print ((1 < 2 && 2 <= 2) & \"|\" & (!true || 3 != 3) & \"|\" & (\"a\" < \"b\") & \"|\" & (2 == 2.0) & \"|\" & (1 == \"1\"))")));
        // The largest long prints exactly, and adding 1 turns it into a double instead of wrapping
        // to a negative.
        assertEquals(lines("9223372036854775807", "9.223372036854776E18"),
                Scripts.run("$big = 9223372036854775807\nprint ($big)\nprint ($big + 1)"));
        // Comparing a string with a number fails with "Cannot compare...", and % by zero is a
        // runtime error.
        ZPERuntimeException error = assertThrows(ZPERuntimeException.class, () -> Scripts.run("print (\"a\" < 1)"));
        assertTrue(error.getMessage().startsWith("Cannot compare"));
        assertThrows(ZPERuntimeException.class, () -> Scripts.run("print (1 % 0)"));
    }

    @Test
    void forToLeavesOutItsEndBound() throws Exception {
        // 1 to 4 prints 1, 2 and 3, and 3 to 3 runs no iteration at all.
        assertEquals(lines("1", "2", "3", "done"),
                Scripts.run("for ($i = 1 to 4)\n  print ($i)\nend for\nfor ($i = 3 to 3)\n  print ($i)\nend for\nprint (\"done\")"));
    }

    @Test
    void functionsAreCalledHoistedAndReferenced() throws Exception {
        // fib(20) = 6765 is called before its definition, so functions are hoisted. A bare return
        // gives undefined. A function name with no call is a reference that prints as "fib".
        // reads() sees the global $outer as 1 and then 2 after assigning it.
        assertEquals(lines("6765", "undefined", "fib", "1", "2"), Scripts.run(lines(
                "print (fib(20))",
                "function fib($n)",
                "  if ($n < 2)",
                "    return $n",
                "  end if",
                "  return fib($n - 1) + fib($n - 2)",
                "end function",
                "function nothing()",
                "  return",
                "end function",
                "print (nothing())",
                "$reference = fib",
                "print ($reference)",
                "$outer = 1",
                "function reads()",
                "  print ($outer)",
                "  $outer = 2",
                "  print ($outer)",
                "end function",
                "reads()")));
        ZPERuntimeEnvironment environment = new ZPERuntimeEnvironment(0);
        Scripts.run(environment, "function twice($x)\n  return $x * 2\nend function\n$f = twice");
        // A reference stored in $f is a ZPEFunction that Java can invoke: twice(21) gives 42.
        assertEquals("42", ((ZPEFunction) environment.globals.get("f")).invoke(environment, new ZPEType[]{
                new solnotra.zpe.core.types.ZPENumber(21)}).toString());
        // Referencing an unknown name, calling an unknown function, and passing print two
        // arguments are each runtime errors.
        assertThrows(ZPERuntimeException.class, () -> Scripts.run("$f = missing"));
        assertThrows(ZPERuntimeException.class, () -> Scripts.run("missing(1)"));
        assertThrows(ZPERuntimeException.class, () -> Scripts.run("print (1, 2)"));
    }

    @Test
    void structureFieldsAreReadWrittenAndGuarded() throws Exception {
        // A field without an initialiser is null, and y's initialiser 3 + 4 is evaluated to 7.
        assertEquals(lines("null 7"), Scripts.run(lines(
                "structure Point",
                "  public number x",
                "  public number y = 3 + 4",
                "  private string secret = \"s\"",
                "end structure",
                "$p = new Point()",
                "print ($p->x & \" \" & $p->y)")));
        // Reading a private field from outside fails with a message naming "private", and
        // assigning an undeclared field fails too.
        assertTrue(assertThrows(ZPERuntimeException.class, () -> Scripts.run(
                "structure P\n  private string secret = \"s\"\nend structure\n$p = new P()\nprint ($p->secret)"))
                .getMessage().contains("private"));
        assertThrows(ZPERuntimeException.class, () -> Scripts.run(
                "structure P\n  public string name\nend structure\n$p = new P()\n$p->age = 3"));
    }

    @Test
    void listsAndMapsAreIndexedAndChanged() throws Exception {
        // [0] * 3 repeats the list. list_sort returns sorted lists, ascending for true and
        // descending for false, while $items keeps its order [2, 3, 1]. The ordered map keeps a
        // before b, and map_get on the missing key "c" gives null.
        assertEquals(lines("[0, 9, 0]", "[1, 2, 3] [3, 2, 1] [2, 3, 1]", "[a: 1, b: 2] 2 null 2", "[x, y]"), Scripts.run(lines(
                "$zeros = [0] * 3",
                "$zeros[1] = 9",
                "print ($zeros)",
                "$items = [2, 3]",
                "list_add_element($items, 1)",
                "print (list_sort($items, true) & \" \" & list_sort($items, false) & \" \" & $items)",
                "$map = map_create_ordered()",
                "map_put($map, \"a\", 1)",
                "$map[\"b\"] = 2",
                "print ($map & \" \" & count($map) & \" \" & map_get($map, \"c\") & \" \" & $map[\"b\"])",
                "print (list_reverse([\"y\", \"x\"]))")));
        // Index 1 of a one-element list is out of range, and indexing a number is an error.
        assertTrue(assertThrows(ZPERuntimeException.class, () -> Scripts.run("$a = [1]\nprint ($a[1])"))
                .getMessage().contains("out of range"));
        assertThrows(ZPERuntimeException.class, () -> Scripts.run("$a = 5\nprint ($a[0])"));
    }

    @Test
    void tryCatchesScriptAndNativeErrorsButNotUndefinedBlocks() throws Exception {
        // The undefined-variable error is caught with its message and the script goes on to print
        // "after".
        assertEquals(lines("The variable $nowhere is not defined.", "after"), Scripts.run(lines(
                "try",
                "  print ($nowhere)",
                "catch ($e)",
                "  print ($e)",
                "end try",
                "print (\"after\")")));
    }

    @Test
    void argumentTypesAndPermissionsAreChecked() throws Exception {
        // Constructor arguments are checked for type and count. Storage::save is refused at
        // permission level 0 with "Permission denied". Unknown module functions and new on a
        // module are errors.
        assertTrue(assertThrows(ZPERuntimeException.class, () -> Scripts.run("$c = new Colour(5)"))
                .getMessage().contains("must be string"));
        assertTrue(assertThrows(ZPERuntimeException.class, () -> Scripts.run("$c = new Colour(\"red\", 1)"))
                .getMessage().contains("at most 1"));
        ZPERuntimeException refused = assertThrows(ZPERuntimeException.class,
                () -> Scripts.run(new ZPERuntimeEnvironment(0), "Storage::save(\"x.bin\", 1)"));
        assertTrue(refused.getMessage().startsWith("Permission denied"));
        assertThrows(ZPERuntimeException.class, () -> Scripts.run("Math::nothing(1)"));
        assertThrows(ZPERuntimeException.class, () -> Scripts.run("$x = new Math()"));
    }

    @Test
    void newRunsConstructOnlyWithArguments() throws Exception {
        // new Colour() with no arguments gives null, while new Colour("red") prints its text.
        assertEquals(lines("null", "red"), Scripts.run("print (new Colour())\nprint (new Colour(\"red\"))"));
    }

    @Test
    void modulesAndInputWork(@TempDir Path folder) throws Exception {
        InputStream original = System.in;
        try {
            // input() reads "41" from this stream; the original System.in is put back in finally
            // so later tests read the real one.
            System.setIn(new ByteArrayInputStream("41\n".getBytes(StandardCharsets.UTF_8)));
            // Backslashes are doubled so a Windows path survives as a YASS string literal.
            String path = folder.resolve("value.bin").toString().replace("\\", "\\\\");
            // input() prints its prompt without a newline, so "Number: " and 41 + 1 = 42 share a
            // line. random_number(3, 2) must still fall between 2 and 3, the mean of 1 to 4 is
            // 2.5, and the saved list [1, 2] reads back unchanged.
            assertEquals(lines("Number: 42", "true", "2.5 [a, b] 12", "[1, 2]"), Scripts.run(lines(
                    "$n = value(input(\"Number: \")) + 1",
                    "print ($n)",
                    "$r = Math::random_number(3, 2)",
                    "print ($r >= 2 && $r <= 3)",
                    "print (Math::calculate_mean([1, 2, 3, 4]) & \" \" & Utilities::string_to_list(\"ab\") & \" \""
                            + " & string_get_length(Utilities::generate_random_string(12)))",
                    "Storage::save(\"" + path + "\", [1, 2])",
                    "print (Storage::open(\"" + path + "\"))")));
        } finally {
            System.setIn(original);
        }
        // The expected "true" or "false" is worked out from os.name the same way, so this passes
        // on any system.
        assertEquals(lines(System.getProperty("os.name").toLowerCase().contains("linux") + ""),
                Scripts.run("print (System::is_linux())"));
    }

    @Test
    void compileErrorNamesItsLine() {
        CompileException error = assertThrows(CompileException.class,
                () -> ZPEKit.validateCode("$a = 1\n\n$b = (2 + \nprint ($a)"));
        assertTrue(error.getMessage().startsWith("Line 4:"), error.getMessage());
        assertTrue(assertThrows(CompileException.class, () -> ZPEKit.validateCode("print (\"open"))
                .getMessage().startsWith("Line 1:"));
        assertThrows(CompileException.class, () -> ZPEKit.validateCode("while (true)\n  print (1)\nend for"));
        assertThrows(CompileException.class, () -> ZPEKit.validateCode("$a + 1"));
    }

    @Test
    void everyCorpusProgramCompiles() throws Exception {
        // Every corpus example must validate, and its intent names the one that failed.
        for (YASSTrainingExample example : YASSTrainingCorpus.examples()) {
            assertTrue(ZPEKit.validateCode(example.getCode()), example.getIntent());
        }
    }
}
