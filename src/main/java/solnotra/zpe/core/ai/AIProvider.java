package solnotra.zpe.core.ai;

import java.io.IOException;

/**
 * Something that answers a prompt with YASS code.
 */
public interface AIProvider {
    /**
     * Failures of the source surface as IOException; ZPEAI passes it on unchanged.
     */
    AIResponse generate(AIRequest request) throws IOException;
}
