package solnotra.zpe.core.ai;

/**
 * A provider's answer and the name of the source that gave it.
 */
public record AIResponse(String text, String source) {
}
