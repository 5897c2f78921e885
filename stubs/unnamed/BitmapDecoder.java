// Stand-in for the scanner plugin's bitmap decoder: keeps a copy while the source is recycled.
package unnamed;

import android.graphics.Bitmap;

public final class BitmapDecoder {
    public static Bitmap decode(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
