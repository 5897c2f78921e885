// Stand-in for the barcode library's zoom suggestion options: only the callback type is needed.
package com.google.mlkit.vision.barcode;

public class ZoomSuggestionOptions {
    public interface ZoomCallback {
        boolean setZoom(float zoomRatio);
    }
}
