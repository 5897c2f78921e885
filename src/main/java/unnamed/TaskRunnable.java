package unnamed;

/** Kind 24: the speech engine's start timed out (target a SpeechAudioManager); kind 15: a barcode frame's processing timed out (target a BarcodeAnalyzer). */
public final class TaskRunnable implements Runnable {
    private final int kind;
    private final Object target;

    public TaskRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
        case 24: {
            SpeechAudioManager manager = (SpeechAudioManager) target;
            if (!manager.ttsInitializing) return;
            manager.ttsInitializing = false;
            VoiceListener waiting = manager.listener;
            manager.listener = null;
            if (waiting != null) waiting.callback.invoke(SpeechAudioManager.failure("语音引擎启动超时"));
            break;
        }
        case 15:
            ((BarcodeAnalyzer) target).processing = false;
            break;
        default:
            break;
        }
    }
}
