// Stand-in for the camera library's image analysis controller: its queue of kept frames.
package unnamed;

import java.util.ArrayDeque;

public class ImageAnalysisState {
    /** Target is the deque of frames, newest first; payload is its lock. */
    public final TaggedRecord frameQueue = new TaggedRecord(0, new ArrayDeque<ImageHandle>(), new Object());
}
