// Stand-in for the camera library's image proxy handed to an analyzer.
package unnamed;

import android.graphics.Bitmap;

public class CameraFrame {
    public final FrameInfo imageInfo;
    public final ImageHandle imageSource;

    public CameraFrame(ImageHandle source) {
        this.imageSource = source;
        this.imageInfo = source.getImageInfo();
    }

    public void close() { imageSource.close(); }

    public static CameraFrame fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new CameraFrame(new ImageHandle(new BitmapImage(bitmap), new FrameInfo(rotationDegrees)));
    }
}
