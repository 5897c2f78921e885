// Stand-in for the scanner plugin's bitmap converter: copies a frame's pixels, turned upright.
package unnamed;

import android.graphics.Bitmap;

public final class BitmapConverter {
    /** Turns the frame's bitmap clockwise by its rotation (0, 90, 180 or 270 degrees). */
    public static Bitmap toBitmap(CameraFrame frame) {
        if (!(frame.imageSource.getImage() instanceof BitmapImage)) {
            throw new IllegalArgumentException("unsupported image " + frame.imageSource.getImage());
        }
        Bitmap src = ((BitmapImage) frame.imageSource.getImage()).bitmap;
        int rotation = frame.imageInfo.getRotationDegrees();
        int w = src.getWidth();
        int h = src.getHeight();
        int[] in = new int[w * h];
        src.getPixels(in, 0, w, 0, 0, w, h);
        boolean swap = rotation == 90 || rotation == 270;
        int outW = swap ? h : w;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int target;
                switch (rotation) {
                case 0: target = y * outW + x; break;
                case 90: target = x * outW + (h - 1 - y); break;
                case 180: target = (h - 1 - y) * outW + (w - 1 - x); break;
                case 270: target = (w - 1 - x) * outW + y; break;
                default: throw new IllegalArgumentException("unsupported rotation " + rotation);
                }
                out[target] = in[y * w + x];
            }
        }
        return Bitmap.createBitmap(out, outW, swap ? w : h, Bitmap.Config.ARGB_8888);
    }
}
