// Stand-in for the Flutter engine's activity: creates the engine and hands it to the configure hook.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class py extends Activity {
    /** What the host handed in; g is true when a host supplied the engine (never here). */
    public static final class Host {
        public boolean g;
    }

    public final Host b = new Host();
    public xy engine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new xy();
        b(engine);
    }

    /** Configure hook: called with the new engine before the subclass's own onCreate body runs. */
    public void b(xy flutterEngine) {
    }
}
