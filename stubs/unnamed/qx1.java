// Stand-in for the Flutter engine's generated plugin registrant: no plugin code ships here, so it registers none.
package unnamed;

public final class qx1 {
    private qx1() {
    }

    public static void a(xy flutterEngine) {
    }
}
