// Stand-in for the Flutter engine's key-event responder: told whether the framework handled a key.
package unnamed;

public interface KeyEventResponder {
    void onHandled(boolean handled);
}
