// Stand-in for the Flutter engine's binary-messenger reply to a key event.
package unnamed;

public interface ReplyHandler {
    void onKeyEventReply(Object reply);
}
