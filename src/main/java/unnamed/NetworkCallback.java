package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.lorvivan.app.MainActivity;

/** Tells MainActivity of every change of the default network so it can report a new type to Dart. */
public final class NetworkCallback extends ConnectivityManager.NetworkCallback {
    private final MainActivity activity;

    public NetworkCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        activity.refreshNetworkType();
    }

    @Override
    public void onLost(Network network) {
        activity.refreshNetworkType();
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        activity.refreshNetworkType();
    }
}
