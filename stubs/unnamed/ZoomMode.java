// Stand-in for the scanner plugin's zoom mode: NORMAL skips frames while one is being processed.
package unnamed;

public enum ZoomMode {
    NORMAL,
    ZOOM
}
