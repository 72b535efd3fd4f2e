/*
 * Turns a natural-language prompt into a short ZPE program without any network access. generate
 * runs an ordered chain of tests on the prompt and returns the template of the first test that
 * matches, so the order of the tests decides which program a prompt gets. Keyword tests use a
 * lowercased copy of the prompt, and regex tests run case-insensitively on the original text.
 * Counted requests get their count from countedNumberCount and numberWord, then go to builders
 * such as validatedInputProgram, countedAggregationProgram or countedStatisticsProgram, which
 * build the ZPE source in a StringBuilder. When no rule fires, the prompt is scored against
 * YASSTrainingCorpus intents by shared words; if that also fails, an IOException is thrown.
 */
package solnotra.zpe.core.ai;

import solnotra.zpe.ai.YASSTrainingCorpus;
import solnotra.zpe.ai.YASSTrainingExample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local ZPE-native generator for common example programs. It works
 * offline, matching prompts against built-in patterns and a training corpus.
 */
public final class YASSLocalProvider implements AIProvider {
    /**
     * Regex fragment for one number token: a word from zero to ninety or a run of digits,
     * optionally followed by a hyphen or space and a unit word. It matches "twenty-one", "forty
     * two" or "17", and it has no capturing group of its own.
     */
    private static final String NATURAL_NUMBER = "(?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|\\d+)(?:[- ](?:one|two|three|four|five|six|seven|eight|nine))?";
    /**
     * Wraps NUMBER_CAPTURE's phrase in exactly one capturing group and allows a trailing hundred
     * or thousand with an optional "and" tail, as in "two hundred and five". Every pattern that
     * embeds it reads the whole phrase from one group and hands it to numberWord.
     */
    private static final String NUMBER_CAPTURE = "((?:" + NATURAL_NUMBER + ")(?:\\s+(?:hundred|thousand)(?:\\s+and\\s+" + NATURAL_NUMBER + ")?)?)";

    /**
     * Each returned response carries the label "zpe-local-yass", and a prompt that fits several
     * rules gets the earliest one. Throws IOException when neither a rule nor the corpus fallback
     * produces a program.
     */
    @Override
    public AIResponse generate(AIRequest request) throws IOException {
        // Lowercased copy for the contains checks. The regexes run on the original prompt with
        // (?i), so captured identifiers keep their case.
        String prompt = request.prompt().toLowerCase();
        // Tested first, so "between ... and ..." in a random-number prompt never reaches the
        // validation rule further down.
        Matcher randomRange = Pattern.compile("(?i)\\brandom (?:integer|number)\\s+(?:between|from)\\s+"
                + NUMBER_CAPTURE + "\\s+(?:and|to)\\s+" + NUMBER_CAPTURE)
                .matcher(request.prompt());
        if (randomRange.find()) {
            int first = numberWord(randomRange.group(1));
            int second = numberWord(randomRange.group(2));
            // Whatever order the bounds are written in, the larger is passed first: "random number
            // between 1 and 10" gives Math::random_number(10, 1).
            return new AIResponse(
                    "$random_number = Math::random_number(" + Math.max(first, second) + ", "
                    + Math.min(first, second) + ")\n"
                    + "print ($random_number)", "zpe-local-yass");
        }
        // Needs three things together: string or text, list, and convert or split.
        if ((prompt.contains("string") || prompt.contains("text")) && prompt.contains("list")
                && (prompt.contains("convert") || prompt.contains("split"))) {
            return new AIResponse(
                    "$text = input(\"Enter text: \")\n"
                    + "$characters = Utilities::string_to_list($text)\n"
                    + "print ($characters)",
                    "zpe-local-yass");
        }
        // Only a digit count is captured here, and it is copied verbatim into the call. Number
        // words do not match.
        Matcher randomString = Pattern.compile("(?i)\\brandom string(?: of)?(?: length)?\\s+(\\d+)")
                .matcher(request.prompt());
        if (randomString.find()) {
            return new AIResponse(
                    "$random_string = Utilities::generate_random_string(" + randomString.group(1) + ")\n"
                    + "print ($random_string)", "zpe-local-yass");
        }
        // "mac" is tested before "windows" and "linux". A prompt naming several platforms
        // therefore gets the mac check. Only the whole word counts, so "machine" is no mac.
        boolean mac = Pattern.compile("\\bmac(?:os)?\\b").matcher(prompt).find();
        if (mac || prompt.contains("windows") || prompt.contains("linux")) {
            // Between the two remaining platforms, windows is chosen when both words appear.
            String platform = mac ? "mac"
                    : prompt.contains("windows") ? "windows" : "linux";
            return new AIResponse(
                    "if (System::is_" + platform + "())\n"
                    + "    print (\"This is a " + platform + " system\")\n"
                    + "else\n"
                    + "    print (\"This is not a " + platform + " system\")\n"
                    + "end if", "zpe-local-yass");
        }
        // Checked before the open/load/read rule, so a storage prompt that mentions both saving
        // and reading gets the save program.
        if (prompt.contains("storage") && (prompt.contains("save") || prompt.contains("write"))) {
            return new AIResponse(
                    "$path = input(\"Storage file path: \")\n"
                    + "$value = input(\"Value to save: \")\n"
                    + "Storage::save($path, $value)\n"
                    + "print (\"Value saved\")", "zpe-local-yass");
        }
        if (prompt.contains("storage") && (prompt.contains("open") || prompt.contains("load") || prompt.contains("read"))) {
            return new AIResponse(
                    "$path = input(\"Storage file path: \")\n"
                    + "$value = Storage::open($path)\n"
                    + "print ($value)", "zpe-local-yass");
        }
        if ((prompt.contains("user interface") || prompt.contains("ui window") || prompt.contains("graphical window"))
                && (prompt.contains("create") || prompt.contains("open"))) {
            return new AIResponse(
                    "$ui = new UI()\n"
                    + "$window = $ui->window(\"ZPE Generated UI\", 480, 240)\n"
                    + "$window->show()\n"
                    + "$ui->run()", "zpe-local-yass");
        }
        // Keyword rules from here on only need their words somewhere in the prompt, not next to
        // each other.
        if (prompt.contains("even") && prompt.contains("odd") && prompt.contains("number")) {
            return new AIResponse(numberParityProgram(), "zpe-local-yass");
        }
        if (prompt.contains("positive") && prompt.contains("negative") && prompt.contains("number")) {
            return new AIResponse(numberSignProgram(), "zpe-local-yass");
        }
        // Needs "name", a greeting word and an input verb together.
        if (prompt.contains("name") && (prompt.contains("greet") || prompt.contains("hello")
                || prompt.contains("welcome")) && (prompt.contains("ask") || prompt.contains("enter")
                || prompt.contains("input") || prompt.contains("read"))) {
            return new AIResponse(
                    "$name = input(\"What is your name? \")\n"
                    + "print (\"Hello \" & $name)", "zpe-local-yass");
        }
        // Runs before the "factorial of N" regex below. A prompt with factorial plus ask, input,
        // enter or number gets the interactive version; a bare "factorial of 5" falls through to
        // the fixed-value loop.
        if (prompt.contains("factorial") && (prompt.contains("ask") || prompt.contains("input")
                || prompt.contains("enter") || prompt.contains("number"))) {
            return new AIResponse(inputFactorialProgram(), "zpe-local-yass");
        }
        if (prompt.contains("prime") && (prompt.contains("ask") || prompt.contains("input")
                || prompt.contains("enter") || prompt.contains("number"))) {
            return new AIResponse(primeCheckProgram(), "zpe-local-yass");
        }
        // Checked before the map rule, so a prompt naming a map and also an object, class or
        // structure with name and age gets the structure program.
        if ((prompt.contains("object") || prompt.contains("class") || prompt.contains("structure"))
                && prompt.contains("name") && prompt.contains("age")) {
            return new AIResponse(personObjectProgram(), "zpe-local-yass");
        }
        if ((prompt.contains("color") || prompt.contains("colour")) && (prompt.contains("object")
                || prompt.contains("create") || prompt.contains("new"))) {
            return new AIResponse(
                    "$colour = new Color(255, 0, 0)\n"
                    + "print ($colour)", "zpe-local-yass");
        }
        if (prompt.contains("image") && (prompt.contains("object") || prompt.contains("create") || prompt.contains("new"))) {
            return new AIResponse(
                    "$image = new Image()\n"
                    + "print ($image)", "zpe-local-yass");
        }
        if (prompt.contains("map") && prompt.contains("name") && prompt.contains("age")) {
            return new AIResponse(
                    "$person = [\"name\": \"Alex\", \"age\": 30]\n"
                    + "print (map_get($person, \"name\"))\n"
                    + "print (map_get($person, \"age\"))", "zpe-local-yass");
        }
        // Needs "numbers/values/codes from A to B" followed later by the word ascii; the .* lets
        // any text sit between them.
        Matcher asciiRange = Pattern.compile(
                "(?i)\\b(?:numbers|values|codes)\\s+from\\s+(-?\\d+)\\s+to\\s+(-?\\d+).*\\bascii\\b")
                .matcher(request.prompt());
        if (asciiRange.find()) {
            // The emitted for bound is the requested end plus one, so "from 65 to 70" yields for
            // ($code = 65 to 71); every counted for loop in this class uses the same plus-one. A
            // digit run too large for int makes Integer.parseInt throw NumberFormatException out
            // of generate.
            return new AIResponse(
                    "$ascii = map_create_ordered()\n"
                    + "for ($code = " + asciiRange.group(1) + " to "
                    + (Integer.parseInt(asciiRange.group(2)) + 1) + ")\n"
                    + "    map_put($ascii, $code, integer_to_character($code))\n"
                    + "end for\n"
                    + "print ($ascii)", "zpe-local-yass");
        }
        Matcher loop = Pattern.compile("(?i)\\b(?:loop|count|iterate)\\s+from\\s+(-?\\d+)\\s+to\\s+(-?\\d+)")
                .matcher(request.prompt());
        if (loop.find()) {
            return new AIResponse(
                    "for ($i = " + loop.group(1) + " to " + (Integer.parseInt(loop.group(2)) + 1) + ")\n"
                    + "    print ($i)\n"
                    + "end for", "zpe-local-yass");
        }
        // Fixed-number factorial: "factorial of 5" emits for ($i = 1 to 6).
        Matcher factorial = Pattern.compile("(?i)\\bfactorial(?:\\s+of)?\\s+(\\d+)")
                .matcher(request.prompt());
        if (factorial.find()) {
            return new AIResponse(
                    "$result = 1\n"
                    + "for ($i = 1 to " + (Integer.parseInt(factorial.group(1)) + 1) + ")\n"
                    + "    $result = $result * $i\n"
                    + "end for\n"
                    + "print ($result)", "zpe-local-yass");
        }
        // Matches the count after the keyword, as in "fibonacci sequence of ten terms"; the
        // spelling fibonnaci is accepted too.
        Matcher fibonacci = Pattern.compile("(?i)\\b(?:fibonacci|fibonnaci)(?:\\s+sequence)?"
                + "(?:\\s+of|\\s+for)?\\s+" + NUMBER_CAPTURE + "\\s+(?:numbers?|terms?)")
                .matcher(request.prompt());
        // Matches the count before the keyword, as in "first 8 fibonacci numbers".
        Matcher firstFibonacci = Pattern.compile("(?i)\\bfirst\\s+" + NUMBER_CAPTURE
                + "\\s+(?:(?:numbers?|terms?)\\s+of\\s+)?(?:fibonacci|fibonnaci)(?:\\s+(?:numbers?|terms?))?\\b")
                .matcher(request.prompt());
        if (fibonacci.find() || firstFibonacci.find()) {
            // find(0) resets the matcher and searches from the start, so it reports whether the
            // first pattern matched even when || skipped the second find. If the first pattern
            // failed, firstFibonacci has already matched and holds the group. "ten" becomes 10 and
            // the emitted bound 11.
            String count = fibonacci.find(0) ? fibonacci.group(1) : firstFibonacci.group(1);
            return new AIResponse(
                    "$a = 0\n$b = 1\n"
                    + "for ($i = 1 to " + (numberWord(count) + 1) + ")\n"
                    + "    print ($a)\n    $next = $a + $b\n    $a = $b\n    $b = $next\n"
                    + "end for", "zpe-local-yass");
        }
        // Every table gets the same emitted loop bound of 13, whatever number is requested.
        Matcher table = Pattern.compile("(?i)\\b(?:multiplication|times) table (?:for|of) (\\d+)")
                .matcher(request.prompt());
        if (table.find()) {
            return new AIResponse(
                    "for ($i = 1 to 13)\n    print (" + table.group(1) + " * $i)\nend for",
                    "zpe-local-yass");
        }
        // Group 1 is the count phrase and group 2 the item noun as typed, which
        // countedTextCollectionProgram singularises. The rule also needs a storage word such as
        // array, list, store or collect.
        Matcher textCollection = countedTextCollectionPattern().matcher(request.prompt());
        if (textCollection.find() && (prompt.contains("array") || prompt.contains("list")
                || prompt.contains("store") || prompt.contains("collect"))) {
            return new AIResponse(countedTextCollectionProgram(numberWord(textCollection.group(1)),
                    textCollection.group(2), prompt), "zpe-local-yass");
        }
        // True when the prompt mentions a collection. It stops a plain "sum" from counting as
        // addition, and the builders later read the same words to decide whether to store values.
        boolean listOperation = prompt.contains("list") || prompt.contains("array") || prompt.contains("items");
        // A value of 0 means no counted phrase such as "enter 3 numbers" was found. Every counted
        // rule below tests countedNumbers > 0.
        int countedNumbers = countedNumberCount(request.prompt());
        // Captures one numeric limit after a comparison phrase: digits only, with an optional
        // decimal part.
        Matcher bound = Pattern.compile("(?i)\\b(?:less than|below|under|smaller than|greater than|above|over|larger than)\\s+"
                + "(-?\\d+(?:\\.\\d+)?)\\b").matcher(request.prompt());
        Matcher between = Pattern.compile("(?i)\\bbetween\\s+" + NUMBER_CAPTURE + "\\s+and\\s+"
                + NUMBER_CAPTURE + "\\b").matcher(request.prompt());
        // Because of ||, between.find() runs only when bound has no match, which is why the branch
        // below searches again with find(0).
        boolean validationRequest = bound.find() || between.find() || prompt.contains("must be positive")
                || prompt.contains("positive number") || prompt.contains("must be an integer")
                || prompt.contains("whole number");
        if (countedNumbers > 0 && validationRequest) {
            // find(0) restarts each matcher from the beginning, so group() is valid whichever find
            // ran in the condition. "between 1 and ten" gives lower "1" and upper "10". Bounds
            // that are not present stay null.
            String lower = between.find(0) ? String.valueOf(numberWord(between.group(1))) : null;
            String upper = between.find(0) ? String.valueOf(numberWord(between.group(2))) : null;
            String limit = bound.find(0) ? bound.group(1) : null;
            return new AIResponse(validatedInputProgram(countedNumbers, lower, upper, limit, prompt),
                    "zpe-local-yass");
        }
        // The math module must be named explicitly. Other mean requests fall through to
        // countedAggregationProgram.
        if (countedNumbers > 0 && (prompt.contains("math module") || prompt.contains("math::"))
                && (prompt.contains("mean") || prompt.contains("average"))) {
            return new AIResponse(mathMeanProgram(countedNumbers), "zpe-local-yass");
        }
        // Plain "sum" counts as addition only when no list, array or items is mentioned.
        boolean addition = prompt.contains("add") || prompt.contains("addition") || prompt.contains("plus")
                || (prompt.contains("sum") && !listOperation);
        // When there is a count, "total" on its own also selects addition.
        boolean countedAddition = addition || (countedNumbers > 0 && prompt.contains("total"));
        // The sorted-statistics template needs four things: a count, a collection word, a sort
        // word and at least one aggregate word.
        boolean combinedStatistics = countedNumbers > 0 && listOperation && (prompt.contains("sort")
                || prompt.contains("ordered") || prompt.contains("ascending"))
                && (countedAddition || prompt.contains("average") || prompt.contains("largest")
                || prompt.contains("smallest") || prompt.contains("maximum") || prompt.contains("minimum"));
        if (combinedStatistics) {
            return new AIResponse(countedStatisticsProgram(countedNumbers, prompt), "zpe-local-yass");
        }
        // "divide" counts only together with both biggest and smallest, which matches the extremes
        // mode in countedAggregationProgram.
        if (countedNumbers > 0 && (countedAddition || prompt.contains("multiply") || prompt.contains("product")
                || prompt.contains("average") || prompt.contains("mean") || prompt.contains("maximum")
                || prompt.contains("minimum") || prompt.contains("largest") || prompt.contains("smallest")
                || (prompt.contains("divide") && prompt.contains("biggest") && prompt.contains("smallest")))) {
            return new AIResponse(countedAggregationProgram(countedNumbers, prompt), "zpe-local-yass");
        }
        // Reached only with countedNumbers equal to 0, since any positive count combined with
        // addition is taken by the rule above; additionProgram then parses the original prompt
        // again.
        if (addition) {
            return new AIResponse(additionProgram(request.prompt(), listOperation), "zpe-local-yass");
        }
        // Corpus fallback: keeps the example whose intent shares the most meaningful words with
        // the prompt.
        YASSTrainingExample best = null;
        int bestScore = 0;
        for (YASSTrainingExample example : YASSTrainingCorpus.examples()) {
            int score = overlap(prompt, example.getIntent().toLowerCase());
            // The bonus of 100 makes a linear-search intent win whenever the prompt has both
            // words. This contains check on the intent is case-sensitive, unlike the lowercased
            // overlap score.
            if (prompt.contains("linear") && prompt.contains("search") && example.getIntent().contains("linear search")) {
                score += 100;
            }
            // The strict > keeps the earliest example when scores tie.
            if (score > bestScore) {
                best = example;
                bestScore = score;
            }
        }
        // At least two shared meaningful words are required, so a single coincidental word is not
        // enough.
        if (best != null && bestScore >= 2) {
            return new AIResponse(best.getCode(), "zpe-local-yass");
        }
        throw new IOException("The local YASS model has no learned pattern for this request yet.");
    }

    /**
     * Builds an addition program from the prompt text. A counted phrase selects a counted
     * template; otherwise operand names are taken from the wording, and each becomes a prompted
     * variable that is summed into $total.
     */
    private static String additionProgram(String originalPrompt, boolean storeList) {
        Matcher count = countedNumberPattern().matcher(originalPrompt);
        if (count.find()) {
            int numberCount = numberWord(count.group(1));
            // A generate or create verb, or a stored collection, routes to the aggregation
            // builder. That builder adds the numbers unless the prompt also asks for a product, an
            // average or extremes.
            if (Pattern.compile("(?i)\\b(generate|create)\\b").matcher(originalPrompt).find()) {
                return countedAggregationProgram(numberCount, originalPrompt.toLowerCase());
            }
            if (storeList) {
                return countedAggregationProgram(numberCount, originalPrompt.toLowerCase());
            }
            // A loop word gives a single input loop; the pattern also matches the plain word
            // "for".
            if (Pattern.compile("(?i)\\b(loop|iterate|for)\\b").matcher(originalPrompt).find()) {
                return "$total = 0\n"
                        + "for ($i = 1 to " + (numberCount + 1) + ")\n"
                        + "    $number = value(input(\"Enter number \" & $i & \": \"))\n"
                        + "    $total = $total + $number\n"
                        + "end for\n"
                        + "print ($total)";
            }
            // Otherwise the reads are unrolled: a count of 2 emits $number1 and $number2, each
            // added to $total as soon as it is read.
            StringBuilder countedProgram = new StringBuilder();
            countedProgram.append("$total = 0\n");
            for (int i = 1; i <= numberCount; i++) {
                countedProgram.append("$number").append(i)
                        .append(" = value(input(\"Enter number ").append(i).append(": \"))\n")
                        .append("$total = $total + $number").append(i).append("\n");
            }
            countedProgram.append("print ($total)");
            return countedProgram.toString();
        }
        // When neither pattern below matches, the whole prompt is split instead.
        String namesText = originalPrompt;
        // The lazy group stops at the first " and add/sum/combine" or " to add/sum": "using width,
        // height and depth and add them" captures "width, height and depth".
        Matcher using = Pattern.compile("(?i)using\\s+(.+?)(?:\\s+and\\s+(?:add|sum|combine)|\\s+to\\s+(?:add|sum))")
                .matcher(originalPrompt);
        if (using.find()) {
            namesText = using.group(1);
        } else {
            // Fallback for prompts like "add price and tax" that name exactly two identifier
            // operands.
            Matcher namedOperands = Pattern.compile(
                    "(?i)\\b(?:add|sum|combine)\\s+([A-Za-z_][A-Za-z0-9_]*)\\s+(?:and|with)\\s+([A-Za-z_][A-Za-z0-9_]*)\\b")
                    .matcher(originalPrompt);
            if (namedOperands.find()) {
                namesText = namedOperands.group(1) + " and " + namedOperands.group(2);
            }
        }
        // Splits on the word and, on commas or on semicolons, so the example above gives width,
        // height and depth.
        String[] pieces = namesText.split("(?i)\\s+and\\s+|[,;]");
        List<String> names = new ArrayList<>();
        for (String piece : pieces) {
            // Removes everything except letters, digits and underscores, so "height." becomes
            // "height". The spaces inside a multi-word piece vanish too, joining its words into
            // one name.
            String name = piece.trim().replaceAll("[^A-Za-z0-9_]", "").toLowerCase();
            if (!name.isEmpty() && !name.equals("together") && !name.equals("them")) {
                names.add(name);
            }
        }
        // An empty result, or more than three names, falls back to the names first and second.
        if (names.isEmpty() || names.size() > 3) {
            names.clear();
            names.add("first");
            names.add("second");
        }
        StringBuilder code = new StringBuilder();
        for (String name : names) {
            code.append('$').append(name).append(" = value(input(\"Enter ")
                    .append(name).append(": \"))\n");
        }
        // For width, height and depth this emits $total = $width + $height + $depth.
        code.append("$total = ");
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                code.append(" + ");
            }
            code.append('$').append(names.get(i));
        }
        code.append("\nprint ($total)");
        return code.toString();
    }

    /**
     * Reads count values into a list and leaves the mean to Math::calculate_mean; a count of 3
     * emits bound 4.
     */
    private static String mathMeanProgram(int count) {
        return "$numbers = []\n"
                + "for ($i = 1 to " + (count + 1) + ")\n"
                + "    $numbers += value(input(\"Enter number \" & $i & \": \"))\n"
                + "end for\n"
                + "$mean = Math::calculate_mean($numbers)\n"
                + "print ($mean)";
    }

    /**
     * Emits a loop that reads count numbers and tests each one against a single combined
     * invalid-condition. With pass/fail counting the test tallies results; otherwise the program
     * asks again until the value is acceptable, then prints it.
     */
    private static String validatedInputProgram(int count, String lower, String upper, String limit,
            String prompt) {
        boolean between = lower != null && upper != null;
        // Sets the direction of the limit. "greater than"-style wording rejects values at or below
        // the limit; any other wording (less than, below, under) rejects values at or above it.
        boolean lowerBound = limit != null && (prompt.contains("greater than") || prompt.contains("above")
                || prompt.contains("over") || prompt.contains("larger than"));
        boolean positive = prompt.contains("must be positive") || prompt.contains("positive number");
        boolean integer = prompt.contains("must be an integer") || prompt.contains("whole number");
        boolean countResults = prompt.contains("count") && (prompt.contains("pass") || prompt.contains("fail"));
        boolean explain = prompt.contains("explain") || prompt.contains("why") || prompt.contains("invalid");
        // Built as an OR of every requested rejection: "between 1 and 10" plus "whole number"
        // yields $number < 1 || $number > 10 || $number != floor($number).
        StringBuilder invalid = new StringBuilder();
        // Appended without appendCondition because it always comes first and the builder is still
        // empty.
        if (between) {
            invalid.append("$number < ").append(lower).append(" || $number > ").append(upper);
        }
        if (limit != null) {
            appendCondition(invalid, "$number " + (lowerBound ? "<= " : ">= ") + limit);
        }
        if (positive) {
            appendCondition(invalid, "$number <= 0");
        }
        if (integer) {
            appendCondition(invalid, "$number != floor($number)");
        }
        // Only one message is shown. between beats limit, limit beats positive, and the integer
        // message is the last resort.
        String message = between
                ? "Number must be between " + lower + " and " + upper
                : limit != null
                ? "Number must be " + (lowerBound ? "greater than " : "less than ") + limit
                : positive
                ? "Number must be positive"
                : "Number must be an integer";
        StringBuilder code = new StringBuilder();
        // The counters exist only in pass/fail mode, where each number is judged once instead of
        // asked for again.
        if (countResults) {
            code.append("$passed = 0\n$failed = 0\n");
        }
        code.append("for ($i = 1 to ").append(count + 1).append(")\n")
                .append("    $number = value(input(\"Enter number \" & $i & \": \"))\n");
        if (countResults) {
            code.append("    if (").append(invalid).append(")\n")
                    .append("        $failed++\n");
            if (explain) {
                code.append("        print (\"").append(message).append("\")\n");
            }
            code.append("    else\n        $passed++\n    end if\n");
        } else {
            // Asks again until the value is valid; the accepted $number is printed after the while
            // loop.
            code.append("    while (").append(invalid).append(")\n");
            if (explain) {
                code.append("        print (\"").append(message).append("\")\n");
            }
            code.append("        $number = value(input(\"Enter number \" & $i & \": \"))\n")
                    .append("    end while\n");
        }
        if (countResults) {
            code.append("end for\nprint (\"Passed: \" & $passed)\nprint (\"Failed: \" & $failed)");
        } else {
            code.append("    print ($number)\nend for");
        }
        return code.toString();
    }

    /**
     * Adds || only when a condition is already there, so the first condition has no leading
     * operator.
     */
    private static void appendCondition(StringBuilder conditions, String condition) {
        if (conditions.length() > 0) {
            conditions.append(" || ");
        }
        conditions.append(condition);
    }

    /**
     * Fixed template: reads one number and prints even or odd according to % 2.
     */
    private static String numberParityProgram() {
        return "$number = value(input(\"Enter a number: \"))\n"
                + "if ($number % 2 == 0)\n"
                + "    print (\"The number is even\")\n"
                + "else\n"
                + "    print (\"The number is odd\")\n"
                + "end if";
    }

    /**
     * Fixed template with three outcomes: positive, negative, or zero when neither comparison
     * holds.
     */
    private static String numberSignProgram() {
        return "$number = value(input(\"Enter a number: \"))\n"
                + "if ($number > 0)\n"
                + "    print (\"The number is positive\")\n"
                + "else\n"
                + "    if ($number < 0)\n"
                + "        print (\"The number is negative\")\n"
                + "    else\n"
                + "        print (\"The number is zero\")\n"
                + "    end if\n"
                + "end if";
    }

    /**
     * Multiplies 1 up to the input in a while loop; an input of 0 or less leaves the result at 1.
     */
    private static String inputFactorialProgram() {
        return "$number = value(input(\"Enter a number: \"))\n"
                + "$result = 1\n"
                + "$i = 1\n"
                + "while ($i <= $number)\n"
                + "    $result = $result * $i\n"
                + "    $i++\n"
                + "end while\n"
                + "print ($result)";
    }

    /**
     * Trial division by every divisor from 2 up to number - 1, with no early exit; values below 2
     * are reported as not prime.
     */
    private static String primeCheckProgram() {
        return "$number = value(input(\"Enter a number: \"))\n"
                + "$is_prime = true\n"
                + "if ($number < 2)\n"
                + "    $is_prime = false\n"
                + "else\n"
                + "    $divisor = 2\n"
                + "    while ($divisor < $number)\n"
                + "        if ($number % $divisor == 0)\n"
                + "            $is_prime = false\n"
                + "        end if\n"
                + "        $divisor++\n"
                + "    end while\n"
                + "end if\n"
                + "if ($is_prime)\n"
                + "    print (\"The number is prime\")\n"
                + "else\n"
                + "    print (\"The number is not prime\")\n"
                + "end if";
    }

    /**
     * Declares a Person structure with name and age fields, fills both from input and prints them
     * joined with &.
     */
    private static String personObjectProgram() {
        return "structure Person\n"
                + "    public string name = \"\"\n"
                + "    public number age = 0\n"
                + "end structure\n"
                + "$person = new Person()\n"
                + "$person->name = input(\"What is your name? \" )\n"
                + "$person->age = value(input(\"What is your age? \" ))\n"
                + "print ($person->name & \" is \" & $person->age)";
    }

    /**
     * Returns 0 when no counted phrase is present; "enter three numbers" gives 3.
     */
    private static int countedNumberCount(String prompt) {
        Matcher count = countedNumberPattern().matcher(prompt);
        return count.find() ? numberWord(count.group(1)) : 0;
    }

    /**
     * An action verb, optionally preceded by "to", then the count, then number or numbers.
     * "random" may sit in between, so "generate 10 random numbers" matches with count 10.
     */
    private static Pattern countedNumberPattern() {
        return Pattern.compile("(?i)\\b(?:to\\s+)?(?:take(?:\\s+in)?|read|input|enter|"
                + "ask(?:s)?(?:\\s+the\\s+user)?\\s+for|prompt(?:s)?(?:\\s+the\\s+user)?\\s+for|"
                + "request(?:s)?(?:\\s+the\\s+user)?\\s+for|generate|create|add|sum)\\s+"
                + NUMBER_CAPTURE + "\\s+(?:random\\s+)?numbers?\\b");
    }

    /**
     * Same verbs except generate, create, add and sum. Group 2 keeps the noun so the program can
     * label its prompts.
     */
    private static Pattern countedTextCollectionPattern() {
        return Pattern.compile("(?i)\\b(?:to\\s+)?(?:take(?:\\s+in)?|read|input|enter|"
                + "ask(?:s)?(?:\\s+the\\s+user)?\\s+for|prompt(?:s)?(?:\\s+the\\s+user)?\\s+for|"
                + "request(?:s)?(?:\\s+the\\s+user)?\\s+for)\\s+"
                + NUMBER_CAPTURE + "\\s+(?:different\\s+)?(names?|words?|strings?|items?)\\b");
    }

    /**
     * Emits a loop that reads itemCount text values into an array or list. It then prints either
     * the whole collection or how many items meet a letter-length rule.
     */
    private static String countedTextCollectionProgram(int itemCount, String itemType, String prompt) {
        boolean array = prompt.contains("array");
        // Drops one trailing s: names becomes name and items becomes item.
        String itemLabel = itemType.toLowerCase().endsWith("s")
                ? itemType.toLowerCase().substring(0, itemType.length() - 1)
                : itemType.toLowerCase();
        // Chooses the plural variable name by prefix; any noun other than name, word or string
        // becomes items.
        String variable = itemType.toLowerCase().startsWith("name") ? "names"
                : itemType.toLowerCase().startsWith("word") ? "words"
                : itemType.toLowerCase().startsWith("string") ? "strings" : "items";
        StringBuilder code = new StringBuilder();
        // Array mode preallocates itemCount empty strings and writes at $i - 1; list mode starts
        // empty and appends. Five items give for ($i = 1 to 6) and indices 0 to 4.
        code.append(array
                ? "$" + variable + " = [\"\"] * " + itemCount + "\n"
                : "$" + variable + " = []\n")
                .append("for ($i = 1 to ").append(itemCount + 1).append(")\n")
                .append("    $item = input(\"Enter ").append(itemLabel).append(" \" & $i & \": \")\n");
        // Only names get a loop that asks again on empty input.
        if (itemLabel.equals("name")) {
            code.append("    while ($item == \"\")\n")
                    .append("        $item = input(\"A name is required. Enter name \" & $i & \": \")\n")
                    .append("    end while\n");
        }
        code.append(array
                ? "    $" + variable + "[$i - 1] = $item\n"
                : "    $" + variable + " += $item\n")
                .append("end for\n");
        Integer letterThreshold = requestedLetterThreshold(prompt);
        if (letterThreshold != null) {
            // "or more" or "at least" turns the test into a minimum (>=); otherwise it checks an
            // exact length (==). The counter keeps the name $five_letter_count whatever the
            // threshold is.
            boolean minimum = prompt.contains("or more") || prompt.contains("at least");
            code.append("$five_letter_count = 0\n")
                    .append("for each ($").append(variable).append(" as $item)\n")
                    .append("    if (string_get_length($item) ")
                    .append(minimum ? ">= " : "== ").append(letterThreshold).append(")\n")
                    .append("        $five_letter_count++\n")
                    .append("    end if\n")
                    .append("end for\n")
                    .append("print (\"").append(capitalise(variable)).append(" with ")
                    .append(minimum ? "at least " : "exactly ").append(letterThreshold)
                    .append(" letters: \" & $five_letter_count)");
        } else {
            code.append("print ($").append(variable).append(")");
        }
        return code.toString();
    }

    /**
     * First looks for "N letters", "N or more letters" or "N exactly letters", then for "at least
     * N letters". Returns null when neither appears.
     */
    private static Integer requestedLetterThreshold(String prompt) {
        Matcher threshold = Pattern.compile("(?i)\\b" + NUMBER_CAPTURE
                + "\\s+(?:or\\s+more\\s+|exactly\\s+|)letters?\\b").matcher(prompt);
        if (threshold.find()) {
            return numberWord(threshold.group(1));
        }
        Matcher minimum = Pattern.compile("(?i)\\bat\\s+least\\s+"
                + NUMBER_CAPTURE + "\\s+letters?\\b").matcher(prompt);
        return minimum.find() ? numberWord(minimum.group(1)) : null;
    }

    /**
     * Stores and totals numberCount inputs, sorts them with list_sort, and prints the total, the
     * average, any requested extremes and the sorted list. The largest value is read from index
     * numberCount - 1 of $sorted and the smallest from index 0.
     */
    private static String countedStatisticsProgram(int numberCount, String prompt) {
        boolean findLargest = prompt.contains("largest") || prompt.contains("maximum");
        boolean findSmallest = prompt.contains("smallest") || prompt.contains("minimum");
        StringBuilder code = new StringBuilder();
        code.append("$numbers = []\n")
                .append("$total = 0\n")
                .append("for ($i = 1 to ").append(numberCount + 1).append(")\n")
                .append("    $number = value(input(\"Enter number \" & $i & \": \"))\n")
                .append("    $numbers += $number\n")
                .append("    $total = $total + $number\n")
                .append("end for\n")
                .append("$sorted = list_sort($numbers, true)\n")
                .append("print (\"Total: \" & $total)\n");
        // A variable named in the prompt replaces the default Average label: "variable called
        // mean" with 5 numbers emits $mean = $total / 5 and prints "Mean: ".
        String resultVariable = namedResultVariable(prompt);
        if (resultVariable != null) {
            code.append('$').append(resultVariable)
                    .append(" = $total / ").append(numberCount).append("\n")
                    .append("print (\"").append(capitalise(resultVariable)).append(": \" & $")
                    .append(resultVariable).append(")\n");
        } else {
            code.append("print (\"Average: \" & ($total / ").append(numberCount).append("))\n");
        }
        if (findLargest) {
            code.append("print (\"Largest: \" & $sorted[").append(numberCount - 1).append("])\n");
        }
        if (findSmallest) {
            code.append("print (\"Smallest: \" & $sorted[0])\n");
        }
        code.append("print (\"Sorted: \" & $sorted)");
        return code.toString();
    }

    /**
     * Emits a loop over numberCount values, either read from input or generated. It folds them
     * into a sum, a product or running extremes, and first stores them in an array or list when
     * the prompt mentions one.
     */
    private static String countedAggregationProgram(int numberCount, String prompt) {
        boolean multiplication = prompt.contains("multiply") || prompt.contains("product");
        boolean average = prompt.contains("average") || prompt.contains("mean");
        boolean showTotal = prompt.contains("add") || prompt.contains("addition")
                || prompt.contains("plus") || prompt.contains("sum") || prompt.contains("total");
        boolean findBiggest = prompt.contains("biggest") || prompt.contains("largest")
                || prompt.contains("maximum");
        boolean findSmallest = prompt.contains("smallest") || prompt.contains("minimum");
        boolean extremes = prompt.contains("divide") && findBiggest && findSmallest;
        boolean generated = prompt.contains("generated") || prompt.contains("generate");
        boolean storeArray = prompt.contains("array");
        boolean storeCollection = storeArray || prompt.contains("list") || prompt.contains("items");
        // The built-in mean is used only for a stored collection when the prompt asks for an
        // average and for nothing else among total, product and extremes.
        boolean useMathAverage = storeCollection && average && !showTotal && !multiplication
                && !findBiggest && !findSmallest;
        StringBuilder code = new StringBuilder();
        // A product starts at 1 and a sum at 0. Extremes start as null, so the first value always
        // replaces them.
        if (!findBiggest && !findSmallest) {
            code.append(multiplication ? "$total = 1\n" : "$total = 0\n");
        } else {
            code.append("$biggest = null\n$smallest = null\n");
        }
        if (storeCollection) {
            code.append(storeArray
                    ? "$numbers = [0] * " + numberCount + "\n"
                    : "$numbers = []\n");
        }
        // Generated values come from Math::random_number(100, 1) instead of user input.
        code.append("for ($i = 1 to ").append(numberCount + 1).append(")\n")
                .append(generated
                        ? "    $number = Math::random_number(100, 1)\n"
                        : "    $number = value(input(\"Enter number \" & $i & \": \"))\n");
        // Stored values are aggregated in the second loop, or by the built-in mean. Unstored values
        // are aggregated inline.
        if (storeCollection) {
            code.append(storeArray
                    ? "    $numbers[$i - 1] = $number\n"
                    : "    $numbers += $number\n");
        } else if (!findBiggest && !findSmallest) {
            code.append("    $total = $total ")
                    .append(multiplication ? "*" : "+").append(" $number\n");
        } else {
            if (findBiggest) {
                code.append("    if ($biggest == null || $number > $biggest)\n")
                        .append("        $biggest = $number\n")
                        .append("    end if\n");
            }
            if (findSmallest) {
                code.append("    if ($smallest == null || $number < $smallest)\n")
                        .append("        $smallest = $number\n")
                        .append("    end if\n");
            }
        }
        code.append("end for\n");
        // Second loop over the stored values; it is skipped when Math::calculate_mean does the
        // work.
        if (storeCollection && !useMathAverage) {
            code.append("for each ($numbers as $number)\n");
            if (!findBiggest && !findSmallest) {
                code.append("    $total = $total ")
                        .append(multiplication ? "*" : "+").append(" $number\n");
            } else {
                if (findBiggest) {
                    code.append("    if ($biggest == null || $number > $biggest)\n")
                            .append("        $biggest = $number\n")
                            .append("    end if\n");
                }
                if (findSmallest) {
                    code.append("    if ($smallest == null || $number < $smallest)\n")
                            .append("        $smallest = $number\n")
                            .append("    end if\n");
                }
            }
            code.append("end for\n");
        }
        // Output priority: biggest divided by smallest, then both extremes as a map, then a single
        // extreme, then the average, and otherwise the total or product.
        if (extremes) {
            code.append("print ($biggest / $smallest)");
        } else if (findBiggest && findSmallest) {
            code.append("print ([\"biggest\": $biggest, \"smallest\": $smallest])");
        } else if (findBiggest) {
            code.append("print ($biggest)");
        } else if (findSmallest) {
            code.append("print ($smallest)");
        } else if (average) {
            String resultVariable = namedResultVariable(prompt);
            if (useMathAverage) {
                code.append("$average = Math::calculate_mean($numbers)\n")
                        .append("print (\"Average: \" & $average)");
            } else {
                // The total is printed before the average only when an addition word appears.
                if (showTotal) {
                    code.append("print (\"Total: \" & $total)\n");
                }
                if (resultVariable != null) {
                    code.append('$').append(resultVariable)
                            .append(" = $total / ").append(numberCount).append("\n")
                            .append("print (\"").append(capitalise(resultVariable))
                            .append(": \" & $").append(resultVariable).append(")");
                } else {
                    code.append("print (\"Average: \" & ($total / ")
                            .append(numberCount).append("))");
                }
            }
        } else {
            code.append("print ($total)");
        }
        return code.toString();
    }

    /**
     * Returns the lowercased identifier after "variable called" or "variable named", or null if
     * there is none.
     */
    private static String namedResultVariable(String prompt) {
        Matcher named = Pattern.compile("(?i)\\bvariable\\s+(?:called|named)\\s+"
                + "([A-Za-z_][A-Za-z0-9_]*)\\b").matcher(prompt);
        return named.find() ? named.group(1).toLowerCase() : null;
    }

    /**
     * Uppercases only the first character; an empty string is returned unchanged.
     */
    private static String capitalise(String value) {
        return value.isEmpty() ? value
                : Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * Plain digits parse directly. Otherwise words add into current, hundred multiplies current
     * (an empty current counts as 1), and thousand moves current × 1000 into total. Hyphens become
     * spaces first, so "twenty-one" is 20 + 1. "two hundred and five" runs 2, 200, skip and, 205.
     * Unknown words add nothing.
     */
    private static int numberWord(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            String normalised = value.toLowerCase().replace('-', ' ');
            int total = 0;
            int current = 0;
            for (String word : normalised.split("\\s+")) {
                if (word.equals("and")) {
                    continue;
                }
                int unit = smallNumberWord(word);
                if (unit > 0) {
                    current += unit;
                } else if (word.equals("hundred")) {
                    current = Math.max(1, current) * 100;
                } else if (word.equals("thousand")) {
                    // "three thousand and two" moves 3000 into total, and then 2 remains in
                    // current, giving 3002.
                    total += Math.max(1, current) * 1000;
                    current = 0;
                }
            }
            return total + current;
        }
    }

    /**
     * Returns the word's index in the table below, or 0 when the word is absent. Because zero is
     * also at index 0, numberWord treats zero and unknown words the same way.
     */
    private static int smallNumberWord(String word) {
        String[] words = {
            "zero", "one", "two", "three", "four", "five", "six", "seven", "eight",
            "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
            "sixteen", "seventeen", "eighteen", "nineteen", "twenty", "thirty",
            "forty", "fifty", "sixty", "seventy", "eighty", "ninety"
        };
        for (int i = 0; i < words.length; i++) {
            if (words[i].equals(word)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds a set of the prompt's meaningful words, then counts each intent word found in it. A
     * word repeated in the intent scores once for each occurrence.
     */
    private static int overlap(String prompt, String intent) {
        Set<String> words = new HashSet<>();
        for (String word : prompt.split("[^a-z0-9_]+")) {
            if (!word.isEmpty() && !isGenericPromptWord(word)) {
                words.add(word);
            }
        }
        int score = 0;
        for (String word : intent.split("[^a-z0-9_]+")) {
            if (!isGenericPromptWord(word) && words.contains(word)) {
                score++;
            }
        }
        return score;
    }

    /**
     * Filler words ignored on both sides of the overlap score, so a shared "program" or "number"
     * adds nothing.
     */
    private static boolean isGenericPromptWord(String word) {
        return word.equals("a") || word.equals("an") || word.equals("and")
                || word.equals("create") || word.equals("display")
                || word.equals("first") || word.equals("for")
                || word.equals("from") || word.equals("of")
                || word.equals("program") || word.equals("the")
                || word.equals("to") || word.equals("write")
                || word.equals("number") || word.equals("numbers");
    }
}
