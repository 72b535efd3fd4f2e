package solnotra.zpe.core.ai;

/**
 * A prompt sent to a provider.
 */
public record AIRequest(String prompt) {
}
