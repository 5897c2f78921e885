/*
 * Runs when the TextToSpeech engine finishes starting: it records whether the engine is ready,
 * takes the single waiting request and answers it through that request's SpeechCallback.
 */
package unnamed;

import android.speech.tts.TextToSpeech;

/** Engine up: the waiting request is spoken now; failure: it is answered ok false. */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    private final SpeechAudioManager manager;

    public TtsInitListener(SpeechAudioManager manager) {
        this.manager = manager;
    }

    @Override
    public void onInit(int status) {
        // Cleared first so a later timeout task of kind 24 sees the start as finished and does
        // nothing.
        manager.ttsInitializing = false;
        manager.ttsReady = status == TextToSpeech.SUCCESS;
        VoiceListener waiting = manager.listener;
        // The request is taken and cleared before it is answered, so a second onInit finds nothing
        // to answer.
        manager.listener = null;
        if (waiting == null) return;
        waiting.callback.invoke(manager.ttsReady
                ? manager.speakText(waiting.text, waiting.lang, waiting.rate)
                : SpeechAudioManager.failure("语音引擎初始化失败"));
    }
}
