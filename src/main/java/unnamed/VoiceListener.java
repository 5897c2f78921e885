package unnamed;

/** A speech request waiting for the engine to start. */
public final class VoiceListener {
    public final String text;
    public final String lang;
    public final float rate;
    public final SpeechCallback callback;

    public VoiceListener(String text, String lang, float rate, SpeechCallback callback) {
        this.text = text;
        this.lang = lang;
        this.rate = rate;
        this.callback = callback;
    }
}
