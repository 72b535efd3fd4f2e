/*
 * Pairs a named prompt with the code fragments that YASSAITestPlatform.run expects the generated
 * YASS text to contain.
 */
package solnotra.zpe.ai;

/**
 * An offline acceptance case for the local YASS AI path.
 */
public final class YASSAITestCase {
  private final String name;

  private final String prompt;

  /**
   * The varargs array is stored and returned as is, without a copy. An empty array means run
   * checks only that the reply compiles.
   */
  private final String[] requiredFragments;

  public YASSAITestCase(String name, String prompt, String... requiredFragments) {
    this.name = name;
    this.prompt = prompt;
    this.requiredFragments = requiredFragments;
  }

  public String getName() {
    return name;
  }

  public String getPrompt() {
    return prompt;
  }

  public String[] getRequiredFragments() {
    return requiredFragments;
  }
}
