// Stand-in for the Flutter engine's binary messenger: the channels by name, and the Dart side's part in them.
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChannelMessenger {
    private final Map<String, MethodChannel> channels = new HashMap<>();
    /** Calls the platform made towards Dart, oldest first: target is the method, payload the arguments. */
    public final List<TaggedRecord> callsToDart = new ArrayList<>();

    void register(String name, MethodChannel channel) {
        channels.put(name, channel);
    }

    /** The Dart side calls a method on a channel; a channel without a handler answers notImplemented. */
    public void invoke(String channel, String method, Object arguments, CallResult reply) {
        MethodChannel ch = channels.get(channel);
        if (ch == null || ch.handler == null) {
            reply.notImplemented();
            return;
        }
        ch.handler.onMethodCall(new TaggedRecord(0, method, arguments), reply);
    }

    void sendToDart(String method, Object arguments, CallResult callback) {
        callsToDart.add(new TaggedRecord(0, method, arguments));
        // No Dart code runs here to answer.
        if (callback != null) callback.notImplemented();
    }
}
