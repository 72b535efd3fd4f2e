/*
 * Describes a few graph and string algorithms as plain data. firstBatch returns AlgorithmSpec
 * records, each holding an id, a display name, a purpose, the expected input, the expected output
 * and key implementation ideas, all as free text. Nothing here generates or checks code.
 */
package solnotra.zpe.ai;

import java.util.Arrays;
import java.util.List;

/**
 * Structured algorithm semantics.
 */
public final class YASSAlgorithmKnowledge {
  private YASSAlgorithmKnowledge() {
  }

  /**
   * Returns a new fixed-size list on each call. The ids are short lowercase keys such as "bfs",
   * distinct within this batch.
   */
  public static List<AlgorithmSpec> firstBatch() {
    return Arrays.asList(
        new AlgorithmSpec("kmp", "Knuth-Morris-Pratt",
            "find a pattern in text using a longest-prefix-suffix table",
            "string", "index or -1", "prefix table; avoid rescanning matched characters"),
        new AlgorithmSpec("dijkstra", "Dijkstra's shortest path",
            "find the shortest paths from one graph node to every reachable node",
            "weighted graph with non-negative edges", "distance map and predecessor map",
            "repeatedly select the closest unvisited node and relax its edges"),
        new AlgorithmSpec("bfs", "Breadth-first search",
            "visit a graph level by level from a starting node",
            "graph and starting node", "visited nodes or shortest unweighted distance",
            "queue; mark nodes when they are discovered"),
        new AlgorithmSpec("dfs", "Depth-first search",
            "explore a graph by following one branch before backtracking",
            "graph and starting node", "visited nodes or traversal order",
            "stack or recursion; mark nodes to avoid cycles")
    );
  }

  /**
   * Immutable holder with no validation, so any field may be null or empty if a caller passes it.
   */
  public static final class AlgorithmSpec {
    private final String id;

    private final String name;

    private final String description;

    private final String input;

    private final String output;

    /**
     * Several ideas are packed into one string separated by semicolons, e.g. "queue; mark nodes
     * when they are discovered", rather than held as a list.
     */
    private final String concepts;

    public AlgorithmSpec(String id, String name, String description, String input,
        String output, String concepts) {
      this.id = id;
      this.name = name;
      this.description = description;
      this.input = input;
      this.output = output;
      this.concepts = concepts;
    }

    public String getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }

    public String getInput() {
      return input;
    }

    public String getOutput() {
      return output;
    }

    public String getConcepts() {
      return concepts;
    }
  }
}
