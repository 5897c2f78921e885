// Stand-in for a futures library's resolver: attaches a completer and returns a label.
package unnamed;

public interface CompleterResolver {
    Object shutdown(ShutdownCallback completer);
}
