package unnamed;

import java.io.File;

/** Ends the current operation with an exception carrying the message; callers turn it into a channel error. */
public final class Logger {
    public static void pathError(String message, File file) {
        throw new IllegalArgumentException(message + file);
    }

    public static void error(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void toast(String message) {
        throw new IllegalStateException(message);
    }
}
