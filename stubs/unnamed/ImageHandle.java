// Stand-in for the camera library's image proxy: one camera image with its info, closed once used.
package unnamed;

import android.media.Image;

public class ImageHandle {
    private final Image image;
    private final FrameInfo imageInfo;
    public boolean closed;

    public ImageHandle(Image image, FrameInfo imageInfo) {
        this.image = image;
        this.imageInfo = imageInfo;
    }

    public Image getImage() { return image; }

    public FrameInfo getImageInfo() { return imageInfo; }

    public void close() {
        if (closed) return;
        closed = true;
        if (image != null) image.close();
    }
}
