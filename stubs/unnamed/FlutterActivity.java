// Stand-in for the Flutter engine's activity: creates the engine and hands it to the configure hook.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class FlutterActivity extends Activity {
    /** What the host handed in; isFlutterEngineFromHost is true when a host supplied the engine (never here). */
    public static final class Delegate {
        public boolean isFlutterEngineFromHost;
    }

    public final Delegate delegate = new Delegate();
    public FlutterEngine engine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine();
        configureFlutterEngine(engine);
    }

    /** Configure hook: called with the new engine before the subclass's own onCreate body runs. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
