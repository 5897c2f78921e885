/*
 * Speaks text through a TextToSpeech engine and records the microphone into a WAV file. speakText
 * answers with an ok map at once and follows the speech through the speaking flag, which utterance
 * callbacks update. startRecording opens an AudioRecord and a file with a 44-byte placeholder
 * header, and a background thread copies samples and updates currentLevel until the recording flag
 * drops. stopRecording clears that flag and joins the thread, which patches the header with the
 * final size, then frees the recorder. The recording methods are synchronized, and the shared
 * flags are atomic or volatile because several threads read them.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.lorvivan.app.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** State of speech (TTS) and voice recording, shared by the channel calls of one activity. */
public final class SpeechAudioManager {
    /**
     * Samples per second; also used for the WAV header's sample rate and byte rate.
     */
    private static final int SAMPLE_RATE = 16000;

    public final Context context;
    public TextToSpeech tts;
    public volatile boolean ttsReady;
    /** True while a new engine is starting up. */
    public volatile boolean ttsInitializing;
    /** The one request waiting for the engine. */
    public VoiceListener listener;
    /**
     * Runs on the main looper; SpeechCallback posts replies through it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AtomicBoolean speaking = new AtomicBoolean(false);
    public final AtomicBoolean recording = new AtomicBoolean(false);
    /** Level (0..1) of the last recorded buffer. */
    public volatile float currentLevel;

    private AudioRecord recorder;
    private Thread recordThread;
    private File recordFile;

    public SpeechAudioManager(MainActivity activity) {
        this.context = activity;
    }

    public Map<String, Object> speakText(String text, String lang, float rate) {
        // Reads the field once so every later step uses the same engine; null means no engine
        // exists yet and is answered as a failure map.
        TextToSpeech engine = tts;
        if (engine == null) return failure("语音引擎未就绪");
        engine.setLanguage(Locale.forLanguageTag(lang));
        engine.setSpeechRate(rate);
        // The listener is replaced on every call, so only the latest utterance drives the speaking
        // flag.
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                speaking.set(true);
            }

            @Override
            public void onDone(String utteranceId) {
                speaking.set(false);
            }

            @Override
            public void onError(String utteranceId) {
                speaking.set(false);
            }
        });
        // Set before speak so the flag is already true when the call returns; onStart sets it
        // again, and onDone or onError clear it.
        speaking.set(true);
        // QUEUE_FLUSH drops any speech still queued, and nanoTime makes each utterance id unique;
        // any return other than SUCCESS resets the flag and gives a failure map.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, new Bundle(), "lorvivan_" + System.nanoTime()) != TextToSpeech.SUCCESS) {
            speaking.set(false);
            return failure("播报失败");
        }
        return KeyValueMaps.mapOf(new KeyValue[]{new KeyValue("ok", true)});
    }

    /**
     * Reply map with ok false followed by the error text, in that key order.
     */
    static Map<String, Object> failure(String error) {
        return KeyValueMaps.mapOf(new KeyValue[]{new KeyValue("ok", false), new KeyValue("error", error)});
    }

    /** Starts recording 16 kHz mono PCM into a WAV file in the cache dir, read on a thread of its own. */
    public synchronized void startRecording() throws IOException {
        // A second start while recording returns silently and keeps the first file.
        if (recording.get()) return;
        // Buffer size in bytes, at least 3200, which is 100 ms of 16-bit mono audio at 16 kHz
        // (16000 × 2 × 0.1); a platform minimum of 1280 would become 3200.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // A recorder that failed to initialize is released before the throw, so it isn't left
        // holding the microphone.
        if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
            rec.release();
            throw new IllegalStateException("录音设备初始化失败");
        }
        File file = new File(context.getCacheDir(), "voice_" + System.currentTimeMillis() + ".wav");
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(0);
        // Reserves 44 zero bytes for the header, which is filled in once the data length is known.
        out.write(new byte[44]);
        rec.startRecording();
        recorder = rec;
        recordFile = file;
        currentLevel = 0f;
        recording.set(true);
        // size / 2 turns the byte size into 16-bit samples per read, e.g. 3200 bytes give 1600
        // samples; the thread owns out and closes it.
        recordThread = new Thread(() -> record(rec, out, size / 2), "voice-record");
        recordThread.start();
    }

    private void record(AudioRecord rec, RandomAccessFile out, int samples) {
        short[] buf = new short[samples];
        byte[] bytes = new byte[samples * 2];
        try {
            // Runs until stopRecording clears the flag, so each pass ends with at most one read
            // after the stop.
            while (recording.get()) {
                int n = rec.read(buf, 0, buf.length);
                // A negative count is an AudioRecord error code and ends the loop; the header is
                // still written below.
                if (n < 0) break;
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    sum += (double) buf[i] * buf[i];
                    // Little-endian order: the low byte first, then the high byte taken by the
                    // shift.
                    bytes[2 * i] = (byte) buf[i];
                    bytes[2 * i + 1] = (byte) (buf[i] >> 8);
                }
                out.write(bytes, 0, 2 * n);
                // The level is RMS over full scale: a sine of amplitude 8000 has an RMS of about
                // 5657, so the level is about 0.173; the min caps it at 1, which samples of -32768
                // alone can reach.
                if (n > 0) currentLevel = (float) Math.min(1.0, Math.sqrt(sum / n) / 32768.0);
            }
            // The data length is the file size minus the 44 header bytes; an IOException skips the
            // header and only closes the file.
            writeWavHeader(out, (int) out.length() - 44);
        } catch (IOException ignored) {
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void writeWavHeader(RandomAccessFile out, int dataLength) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard 44-byte PCM header: RIFF size 36 + data, a 16-byte fmt chunk, format 1 (PCM), 1
        // channel, 16000 Hz, byte rate 32000, block align 2, 16 bits, then the data size; one
        // second of audio gives data 32000 and RIFF 32036.
        h.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataLength);
        // Goes back to the start to overwrite the placeholder after all samples are written.
        out.seek(0);
        out.write(h.array());
    }

    /** Stops recording; the WAV file's path, or null when nothing was recording. */
    public synchronized String stopRecording() {
        AudioRecord rec = recorder;
        // recorder is non-null only between a successful start and a stop, so a second stop
        // returns null.
        if (rec == null) return null;
        // Clearing the flag ends the record loop, and the join then waits for the header write and
        // close, so the returned file is complete.
        recording.set(false);
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // An IllegalStateException from stop is ignored so release still runs.
        try {
            rec.stop();
        } catch (IllegalStateException ignored) {
        }
        rec.release();
        recorder = null;
        recordThread = null;
        currentLevel = 0f;
        File file = recordFile;
        recordFile = null;
        return file.getAbsolutePath();
    }

    /** Stops recording and deletes its file. */
    public void cancelRecording() {
        String path = stopRecording();
        // Nothing is deleted when no recording was active.
        if (path != null) new File(path).delete();
    }

    /** Stops and frees any recording. */
    public void release() {
        stopRecording();
    }
}
