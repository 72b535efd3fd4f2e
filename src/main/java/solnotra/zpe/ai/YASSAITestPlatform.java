/*
 * Runs a fixed set of offline acceptance cases against the local YASS provider and returns a
 * plain-text report. cases builds the prompt list. run installs YASSLocalProvider on ZPEAI, sends
 * each prompt to ZPEAI.generate, requires every listed fragment to appear in the reply, and then
 * asks ZPEKit.validateCode to accept the whole reply. A case passes only if both checks hold; any
 * throwable counts as a failure, and the loop moves on to the next case. main prints the report,
 * so the class can be launched directly.
 */
package solnotra.zpe.ai;

import solnotra.zpe.core.ZPEKit;
import solnotra.zpe.core.ai.AIResponse;
import solnotra.zpe.core.ai.YASSLocalProvider;
import solnotra.zpe.core.ai.ZPEAI;

import java.util.Arrays;
import java.util.List;

/**
 * Executable local acceptance tests for offline YASS AI behaviour.
 */
public final class YASSAITestPlatform {
  /**
   * Hidden constructor: every member is static, so no instance is needed.
   */
  private YASSAITestPlatform() {
  }

  /**
   * Builds a new fixed-size list on every call, so the two calls in run get equal contents.
   * Fragments are exact, case-sensitive substrings, so spacing such as "print ($i)" must match
   * character for character. Each bounded loop expects an upper bound one past the last value
   * wanted: "loop from 1 to 9" expects "for ($i = 1 to 10)", ten numbers expect "1 to 11", and the
   * ASCII case for 65 to 78 expects "65 to 79". An escaped quote such as "Enter number \" & $i"
   * matches a closing string quote followed by concatenation.
   */
  public static List<YASSAITestCase> cases() {
    return Arrays.asList(
        new YASSAITestCase("linear-search", "create a linear search algorithm in YASS",
            "function linear_search", "count($items)", "return -1"),
        new YASSAITestCase("bounded-loop", "loop from 1 to 9",
            "for ($i = 1 to 10)", "print ($i)", "end for"),
        new YASSAITestCase("addition",
            "calculate a value using alex and sam and add them together",
            "$alex", "$sam", "$total = $alex + $sam", "print ($total)"),
        new YASSAITestCase("named-addition", "add price and tax together",
            "$price", "$tax", "$total = $price + $tax", "print ($total)"),
        new YASSAITestCase("counted-input-sum",
            "write a program to take 10 numbers and add them together",
            "$total = 0", "for ($i = 1 to 11)", "Enter number \" & $i",
            "$total = $total + $number", "end for", "print ($total)"),
        new YASSAITestCase("bounded-input",
            "write a program to take in four numbers and ensure they are less than 10",
            "for ($i = 1 to 5)", "$number >= 10", "print ($number)"),
        new YASSAITestCase("between-input",
            "take four numbers between 1 and 10",
            "for ($i = 1 to 5)", "$number < 1 || $number > 10", "print ($number)"),
        new YASSAITestCase("positive-input",
            "ask for three numbers that must be positive",
            "for ($i = 1 to 4)", "$number <= 0", "print ($number)"),
        new YASSAITestCase("integer-input",
            "ask for three numbers that must be an integer",
            "for ($i = 1 to 4)", "$number != floor($number)", "print ($number)"),
        new YASSAITestCase("explained-validation",
            "ask for three numbers between 1 and 10, keep asking until valid, "
                + "and explain why if invalid",
            "while ($number < 1 || $number > 10)",
            "Number must be between 1 and 10", "Enter number"),
        new YASSAITestCase("pass-fail",
            "take four numbers between 1 and 10 and count how many pass or fail",
            "$passed = 0", "$failed = 0",
            "if ($number < 1 || $number > 10)", "Passed: ", "Failed: "),
        new YASSAITestCase("fibonacci-natural",
            "create a program to display the first four numbers of fibonacci",
            "$a = 0", "$b = 1", "for ($i = 1 to 5)", "print ($a)",
            "$next = $a + $b"),
        new YASSAITestCase("fibonacci-fifteen",
            "create a program to display the first fifteen numbers of fibonnaci",
            "$a = 0", "$b = 1", "for ($i = 1 to 16)", "print ($a)",
            "$next = $a + $b"),
        new YASSAITestCase("fibonacci-hundred",
            "display the first one hundred numbers of fibonacci",
            "for ($i = 1 to 101)", "$next = $a + $b"),
        new YASSAITestCase("fibonacci-thousand",
            "display the first one thousand numbers of fibonacci",
            "for ($i = 1 to 1001)", "$next = $a + $b"),
        new YASSAITestCase("math-random",
            "generate a random number between 1 and 10 using the Math module",
            "$random_number = Math::random_number(10, 1)",
            "print ($random_number)"),
        new YASSAITestCase("math-mean",
            "take five numbers and use the Math module to calculate their mean",
            "$numbers = []",
            "for ($i = 1 to 6)",
            "$mean = Math::calculate_mean($numbers)"),
        new YASSAITestCase("array-average",
            "take in four numbers and store them in an array, then calculate the average",
            "$numbers = [0] * 4", "for ($i = 1 to 5)",
            "$average = Math::calculate_mean($numbers)",
            "print (\"Average: \" & $average)"),
        new YASSAITestCase("utilities-string-list",
            "convert text to a list using the Utilities module",
            "$text = input(\"Enter text: \")",
            "$characters = Utilities::string_to_list($text)",
            "print ($characters)"),
        new YASSAITestCase("utilities-random-string",
            "generate a random string of length 12",
            "$random_string = Utilities::generate_random_string(12)",
            "print ($random_string)"),
        new YASSAITestCase("system-platform",
            "tell me whether this is a Mac system",
            "if (System::is_mac())",
            "This is a mac system",
            "This is not a mac system"),
        new YASSAITestCase("storage-save",
            "save a value using the Storage module",
            "$path = input(\"Storage file path: \")",
            "Storage::save($path, $value)",
            "Value saved"),
        new YASSAITestCase("storage-open",
            "open a value using the Storage module",
            "$path = input(\"Storage file path: \")",
            "$value = Storage::open($path)",
            "print ($value)"),
        new YASSAITestCase("native-ui",
            "create a user interface window",
            "$ui = new UI()",
            "$window = $ui->window(\"ZPE Generated UI\", 480, 240)",
            "$window->show()",
            "$ui->run()"),
        new YASSAITestCase("builtin-colour",
            "create a red Color object",
            "$colour = new Color(255, 0, 0)",
            "print ($colour)"),
        new YASSAITestCase("builtin-image",
            "create an Image object",
            "$image = new Image()",
            "print ($image)"),
        new YASSAITestCase("natural-total",
            "read five numbers and calculate the total",
            "$total = 0", "for ($i = 1 to 6)",
            "$total = $total + $number",
            "print ($total)"),
        new YASSAITestCase("natural-average",
            "ask for 6 numbers and calculate the average",
            "$total = 0", "for ($i = 1 to 7)",
            "Average: ", "$total / 6"),
        new YASSAITestCase("named-average",
            "ask for five numbers, add them together, calculate the average, and store it in a variable called average",
            "$total = 0", "print (\"Total: \" & $total)",
            "$average = $total / 5", "print (\"Average: \" & $average)"),
        new YASSAITestCase("parity",
            "ask the user for a number and say whether it is even or odd",
            "$number = value(input", "$number % 2 == 0",
            "The number is even", "The number is odd"),
        new YASSAITestCase("sign",
            "ask the user for a number and say whether it is positive, negative, or zero",
            "$number = value(input", "$number > 0", "$number < 0",
            "The number is zero"),
        new YASSAITestCase("greeting",
            "ask the user for their name and greet them",
            "$name = input(\"What is your name? \")",
            "print (\"Hello \" & $name)"),
        new YASSAITestCase("input-factorial",
            "ask the user for a number and calculate its factorial",
            "$number = value(input(\"Enter a number: \"))",
            "$result = 1",
            "while ($i <= $number)",
            "$result = $result * $i",
            "print ($result)"),
        new YASSAITestCase("prime-check",
            "ask the user for a number and determine whether it is prime",
            "$is_prime = true",
            "$number % $divisor == 0",
            "The number is prime",
            "The number is not prime"),
        new YASSAITestCase("text-array",
            "ask the user for five names and store them in an array",
            "$names = [\"\"] * 5", "for ($i = 1 to 6)",
            "Enter name \" & $i", "while ($item == \"\")",
            "A name is required", "$names[$i - 1] = $item", "print ($names)"),
        new YASSAITestCase("text-array-analysis",
            "ask the user for five names and store them in an array, then tell me how many have five letters in them",
            "$names = [\"\"] * 5", "for each ($names as $item)",
            "string_get_length($item) == 5",
            "$five_letter_count++",
            "Names with exactly 5 letters:"),
        new YASSAITestCase("text-array-threshold",
            "ask the user for five names and store them in an array, then tell me how many have four or more letters in them",
            "$names = [\"\"] * 5",
            "string_get_length($item) >= 4",
            "$five_letter_count++",
            "Names with at least 4 letters:"),
        new YASSAITestCase("map",
            "create a map with a name and age and print both values",
            "$person = [\"name\": \"Alex\", \"age\": 30]",
            "map_get($person, \"name\")", "map_get($person, \"age\")"),
        new YASSAITestCase("object",
            "define a Person object with a name and age",
            "structure Person", "public string name", "public number age",
            "$person = new Person()", "$person->name", "$person->age"),
        new YASSAITestCase("combined-statistics",
            "ask the user for 10 numbers, store them in a list, calculate the total and average, "
                + "find the largest and smallest values, sort the list in ascending order, and print a summary",
            "$numbers = []", "for ($i = 1 to 11)",
            "$sorted = list_sort($numbers, true)", "Largest:", "Smallest:", "Sorted:",
            "print (\"Total: \" & $total)"),
        new YASSAITestCase("ascii-map",
            "create a map of numbers from 65 to 78 linking to their ASCII values",
            "map_create_ordered()", "for ($code = 65 to 79)",
            "integer_to_character($code)"),
        new YASSAITestCase("list-sum", "sum a list",
            "function sum_list", "for each ($items as $item)", "return $total")
    );
  }

  /**
   * Returns one line per case in list order, either "PASS name" or "FAIL name: message", followed
   * by a summary line. Fragment checks run before compilation, so a reply that lacks a fragment is
   * reported as missing even if it would also fail to compile.
   */
  public static String run() {
    // Sets the provider before the first generate call, so every prompt goes to the local
    // provider. The previous provider is not restored afterwards.
    ZPEAI.setProvider(new YASSLocalProvider());

    // Counts only the cases that reached the end of the try block.
    int passed = 0;
    StringBuilder report = new StringBuilder();
    // Each case runs inside its own try, so one failure never stops the later cases.
    for (YASSAITestCase test : cases()) {
      try {
        // Only the response's text is inspected below; nothing else in AIResponse affects pass or
        // fail.
        AIResponse response = ZPEAI.generate(test.getPrompt());
        String code = response.text();
        // Stops at the first absent fragment. Only presence is checked, not the order in which
        // fragments appear in the reply.
        for (String fragment : test.getRequiredFragments()) {
          // contains does no trimming or normalising, so "$total = $alex + $sam" is missing if the
          // reply writes "$total=$alex+$sam".
          if (!code.contains(fragment)) {
            throw new AssertionError("missing: " + fragment);
          }
        }
        // The whole reply must also be accepted by ZPEKit.validateCode, so matching fragments
        // alone cannot pass a case.
        if (!ZPEKit.validateCode(code)) {
          throw new AssertionError("does not compile as YASS");
        }
        passed++;
        report.append("PASS ").append(test.getName()).append('\n');
      } catch (Throwable failure) {
        report.append("FAIL ").append(test.getName()).append(": ")
            .append(failure.getMessage()).append('\n');
      }
    }
    // The denominator calls cases again, which rebuilds the same list. With 42 cases and one
    // failure, the line reads "41/42 tests passed".
    report.append(passed).append('/').append(cases().size()).append(" tests passed");
    return report.toString();
  }

  /**
   * Prints the report. Failing cases show only in the text, because main neither throws nor sets
   * an exit status for them.
   */
  public static void main(String[] args) {
    System.out.println(run());
  }
}
