// Stand-in for the Flutter engine's method channel.
package unnamed;

public final class u0 {
    private final ChannelMessenger messenger;
    public final String name;
    ChannelCallHandler handler;

    public u0(ChannelMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
        messenger.register(name, this);
    }

    /** Sets the handler of calls from Dart. */
    public void p(ChannelCallHandler handler) {
        this.handler = handler;
    }

    /** Calls a method on the Dart side; callback may be null. */
    public void i(String method, Object arguments, CallResult callback) {
        messenger.sendToDart(method, arguments, callback);
    }
}
