/*
 * Sends a speech reply at most once: the first invoke wins the compareAndSet on the shared done
 * flag and posts a ResultRunnable of kind 4 to the main handler, and later calls, such as a
 * timeout after the answer, are dropped.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** Posts a speech reply to the main handler, once. */
public final class SpeechCallback {
    private final AtomicBoolean done;
    private final SpeechAudioManager manager;
    private final ReplyWrapper reply;

    public SpeechCallback(AtomicBoolean done, SpeechAudioManager manager, ReplyWrapper reply) {
        this.done = done;
        this.manager = manager;
        this.reply = reply;
    }

    public void invoke(Map<String, Object> result) {
        if (done.compareAndSet(false, true)) manager.mainHandler.post(new ResultRunnable(4, reply, result));
    }
}
