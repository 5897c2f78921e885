// Stand-in for the Flutter engine: its Dart executor's binary messenger carries the channels.
package unnamed;

public final class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();

    public static final class DartExecutor {
        public final ChannelMessenger binaryMessenger = new ChannelMessenger();
    }
}
