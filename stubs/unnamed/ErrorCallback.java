// Stand-in for the scanner plugin's error callback: receives a message to report.
package unnamed;

public interface ErrorCallback {
    void invoke(String message);
}
