// Stand-in for a camera device's image: an android.media.Image backed by a bitmap.
package unnamed;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;

public class BitmapImage extends Image {
    public final Bitmap bitmap;
    public boolean closed;

    public BitmapImage(Bitmap bitmap) { this.bitmap = bitmap; }

    @Override
    public int getFormat() { return PixelFormat.RGBA_8888; }

    @Override
    public int getWidth() { return bitmap.getWidth(); }

    @Override
    public int getHeight() { return bitmap.getHeight(); }

    @Override
    public long getTimestamp() { return 0; }

    @Override
    public int getTransform() { return 0; }

    @Override
    public int getScalingMode() { return 0; }

    /**
     * No planes here, unlike an RGBA_8888 Android Image, which has one.
     */
    @Override
    public Plane[] getPlanes() { return new Plane[0]; }

    @Override
    public void close() { closed = true; }
}
