/*
 * Holds one immutable category, intent and YASS code triple. A null in any of the three is
 * rejected at construction, while empty strings are accepted.
 */
package solnotra.zpe.ai;

/**
 * One YASS training example.
 */
public final class YASSTrainingExample {
  private final String category;

  private final String intent;

  private final String code;

  public YASSTrainingExample(String category, String intent, String code) {
    // Checks all three together, so the message names every required part rather than only the one
    // that was null.
    if (category == null || intent == null || code == null) {
      throw new IllegalArgumentException("Training examples require category, intent, and code");
    }
    this.category = category;
    this.intent = intent;
    this.code = code;
  }

  public String getCategory() {
    return category;
  }

  public String getIntent() {
    return intent;
  }

  public String getCode() {
    return code;
  }
}
