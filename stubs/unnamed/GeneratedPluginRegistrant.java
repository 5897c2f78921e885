// Stand-in for the Flutter engine's generated plugin registrant: no plugin code ships here, so it registers none.
package unnamed;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
