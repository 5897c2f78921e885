// Stand-in for the scanner plugin's image converter: turns a camera image into an InputImage.
package unnamed;

import android.media.Image;

import com.google.mlkit.vision.common.InputImage;

public class ImageConverter {
    /** Only BitmapImage is supported; any other image is rejected. */
    public Object convert(Image image, int rotationDegrees) {
        if (!(image instanceof BitmapImage)) {
            throw new IllegalArgumentException("unsupported image format " + image.getFormat());
        }
        return InputImage.fromBitmap(((BitmapImage) image).bitmap, rotationDegrees);
    }
}
