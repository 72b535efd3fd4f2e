package solnotra.zpe.core;

import java.nio.file.Path;

/**
 * Turns the video source a script gives into what the native video control takes: a URL, which
 * is any text that starts with a scheme such as https: or file:, as it is, and a local path as the
 * absolute file URI of that path, resolved against the working folder.
 */
public final class VideoSourceResolver {
    private VideoSourceResolver() {
    }

    /**
     * A scheme has at least two letters, so a Windows drive such as C:\ stays a path.
     */
    public static String resolve(String source) {
        if (source.matches("[A-Za-z][A-Za-z0-9+.-]+:.*")) {
            return source;
        }
        return Path.of(source).toAbsolutePath().normalize().toUri().toString();
    }
}
