/*
 * Supplies a fixed set of YASS snippets as YASSTrainingExample objects, each tagged with a
 * category and a short English intent. examples builds them through the private example helper, so
 * every entry passes the example constructor's null check. Categories such as loops, lists and
 * algorithms repeat across entries, so grouping by category yields several snippets per group.
 */
package solnotra.zpe.ai;

import java.util.Arrays;
import java.util.List;

/**
 * Built-in YASS examples.
 */
public final class YASSTrainingCorpus {
  /**
   * Static-only holder; it is not meant to be instantiated.
   */
  private YASSTrainingCorpus() {
  }

  /**
   * Code strings use \n line breaks and two-space indentation for block bodies, and they close
   * blocks with matching end forms such as end if, end for, end while and end function. The linear
   * search and sum-a-list entries contain the exact fragments that the linear-search and list-sum
   * cases in YASSAITestPlatform require, e.g. "function linear_search", "return -1", "function
   * sum_list" and "return $total". A new list is built on each call.
   */
  public static List<YASSTrainingExample> examples() {
    return Arrays.asList(
        example("variables", "assign a string", "$name = \"Alex\"\nprint ($name)"),
        example("variables", "calculate a value", "$width = 5\n$height = 4\n$area = $width * $height\nprint ($area)"),
        example("input-output", "read and print a name", "$name = input(\"What is your name? \")\nprint (\"Hello \" & $name)"),
        example("conditions", "check whether a number is positive", "function is_positive($number)\n  if ($number > 0)\n    return true\n  end if\n  return false\nend function"),
        example("conditions", "choose a message", "if ($score >= 50)\n  print (\"Pass\")\nelse\n  print (\"Try again\")\nend if"),
        example("loops", "count from one to five", "for ($i = 1 to 5)\n  print ($i)\nend for"),
        example("loops", "sum a list", "function sum_list($items)\n  $total = 0\n  for each ($items as $item)\n    $total = $total + $item\n  end for\n  return $total\nend function"),
        example("loops", "repeat while a counter is below a limit", "$counter = 0\nwhile ($counter < 3)\n  print ($counter)\n  $counter++\nend while"),
        example("lists", "append an item to a list", "$items = []\nlist_add_element($items, \"first\")\nlist_add_element($items, \"second\")"),
        example("lists", "get an item from a list", "$items = [\"red\", \"green\", \"blue\"]\n$colour = $items[1]\nprint ($colour)"),
        example("lists", "linear search for a target", "function linear_search($items, $target)\n  $index = 0\n  while ($index < count($items))\n    if ($items[$index] == $target)\n      return $index\n    end if\n    $index++\n  end while\n  return -1\nend function"),
        example("lists", "filter matching values", "function values_over($items, $limit)\n  $result = []\n  for each ($items as $item)\n    if ($item > $limit)\n      list_add_element($result, $item)\n    end if\n  end for\n  return $result\nend function"),
        example("maps", "create and read a map", "$person = [\"name\": \"Alex\", \"age\": 30]\nprint (map_get($person, \"name\"))"),
        example("strings", "make a greeting", "function greeting($name)\n  return \"Hello, \" & $name & \"!\"\nend function"),
        example("strings", "convert text to lowercase", "$value = string_to_lowercase(\"HELLO\")\nprint ($value)"),
        example("files", "read a text file", "$contents = file_get_contents(\"notes.txt\")\nprint ($contents)"),
        example("errors", "handle a failure", "try\n  throw_error(\"Something went wrong\")\ncatch ($error)\n  print ($error)\nend try"),
        example("algorithms", "find the largest number", "function largest($items)\n  $result = $items[0]\n  for each ($items as $item)\n    if ($item > $result)\n      $result = $item\n    end if\n  end for\n  return $result\nend function"),
        example("algorithms", "reverse a list", "function reversed($items)\n  return list_reverse($items)\nend function"),
        example("programs", "define a reusable main function", "function main()\n  print (\"Hello from YASS\")\nend function\nmain()")
    );
  }

  /**
   * Keeps the entries above short. It adds no logic beyond calling the constructor, so the
   * constructor's null check still applies.
   */
  private static YASSTrainingExample example(String category, String intent, String code) {
    return new YASSTrainingExample(category, intent, code);
  }
}
