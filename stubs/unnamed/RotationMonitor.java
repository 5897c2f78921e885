// Stand-in for the camera library's rotation provider: an enabled orientation listener.
package unnamed;

import android.content.Context;
import android.view.OrientationEventListener;

import java.util.ArrayList;
import java.util.List;

public class RotationMonitor {
    public final Object lock = new Object();
    public final OrientationEventListener listener;
    public final List<Object> callbacks = new ArrayList<>();
    public int lastRotation;

    public RotationMonitor(Context context) {
        listener = new OrientationEventListener(context) {
            // Unlike the library's provider, this never updates lastRotation or notifies
            // callbacks.
            @Override
            public void onOrientationChanged(int orientation) {}
        };
        listener.enable();
    }
}
