// Stand-in for the Flutter engine: c is its Dart side, whose messenger W carries the channels.
package unnamed;

public final class xy {
    public final DartSide c = new DartSide();

    public static final class DartSide {
        public final ChannelMessenger W = new ChannelMessenger();
    }
}
