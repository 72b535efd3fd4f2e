package solnotra.zpe.core.ai;

import java.io.IOException;

/**
 * Sends prompts to the provider that was set; the local provider answers when none was.
 */
public final class ZPEAI {
    /**
     * Static, so one provider serves every caller in the program.
     */
    private static AIProvider provider = new YASSLocalProvider();

    private ZPEAI() {
    }

    public static void setProvider(AIProvider aiProvider) {
        // Applies to every later call; null makes generate fail with NullPointerException.
        provider = aiProvider;
    }

    public static AIResponse generate(String prompt) throws IOException {
        return provider.generate(new AIRequest(prompt));
    }
}
