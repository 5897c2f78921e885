// Stand-in for the camera library's logger: whether its error messages are logged.
package unnamed;

import android.util.Log;

public final class LogGuard {
    public static boolean isErrorLoggable() {
        return Log.isLoggable("CXCP", Log.ERROR);
    }
}
