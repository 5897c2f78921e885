// Stand-in for the Flutter engine's method channel.
package unnamed;

public final class MethodChannel {
    private final ChannelMessenger messenger;
    public final String name;
    ChannelCallHandler handler;

    public MethodChannel(ChannelMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        messenger.register(name, this);
    }

    /** Sets the handler of calls from Dart. */
    public void setMethodCallHandler(ChannelCallHandler handler) {
        this.handler = handler;
    }

    /** Calls a method on the Dart side; callback may be null. */
    public void invokeMethod(String method, Object arguments, CallResult callback) {
        messenger.sendToDart(method, arguments, callback);
    }
}
