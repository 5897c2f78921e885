/*
 * Runs one recording action against the activity's SpeechAudioManager off the UI thread, then
 * posts the outcome to the channel result through runOnUiThread.
 */
package unnamed;

import com.lorvivan.app.MainActivity;

/** A recording action run on backgroundExecutor: 1 start, 2 stop, 0 cancel; replies on the UI thread. */
public final class ChannelRunnable implements Runnable {
    private final MainActivity activity;
    private final CallResult result;
    private final int action;

    public ChannelRunnable(MainActivity activity, CallResult result, int action) {
        this.activity = activity;
        this.result = result;
        this.action = action;
    }

    @Override
    public void run() {
        SpeechAudioManager manager = activity.getViewModel();
        switch (action) {
        case 1:
            try {
                manager.startRecording();
                activity.runOnUiThread(() -> result.success(Boolean.TRUE));
            } catch (Exception e) {
                // A failed start is answered as error code RECORD_ERR with the exception's message
                // and no details.
                activity.runOnUiThread(() -> result.error("RECORD_ERR", e.getMessage(), null));
            }
            break;
        case 2: {
            // stopRecording returns null when nothing was recording, so the reply can be a null
            // success.
            String path = manager.stopRecording();
            activity.runOnUiThread(() -> result.success(path));
            break;
        }
        // Any code other than 1 or 2 lands here, so an unknown action also discards a running
        // recording.
        default:
            manager.cancelRecording();
            activity.runOnUiThread(() -> result.success(Boolean.TRUE));
            break;
        }
    }
}
