/*
 * Checks MainActivity's speech and recording calls under Robolectric through Reply. The field
 * initializers run once for each test, so every test gets its own set-up activity. tts() reaches
 * the TextToSpeech created last; init completes its start-up with a given status and then idles
 * the looper. Recording tests feed a fake microphone through ShadowAudioRecord and poll with
 * await, because recording answers arrive later than a single idle.
 */
package com.lorvivan.app;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.os.Looper.getMainLooper;
import static android.speech.tts.TextToSpeech.SUCCESS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechJobsTest {
    static final String OK = "success: {ok=true}", T = "success: true";
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = controller.get();

    String call(String m) { return Reply.call(a, m).toString(); }
    Reply say(String t) { return Reply.call(a, "speakText", "text", t); }
    TextToSpeech tts() { return ShadowTextToSpeech.getLastTextToSpeechInstance(); }
    void init(int s) { shadowOf(tts()).getOnInitListener().onInit(s); shadowOf(getMainLooper()).idle(); }
    void idleFor(long ms) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * Reads the rate stored in the engine's private mParams bundle, which holds the speech rate
     * times 100; no rate argument gives 100.
     */
    int rate() { return ((Bundle) ReflectionHelpers.getField(tts(), "mParams")).getInt("rate"); }

    /**
     * With want null, polls the same reply until it is answered. Otherwise it repeats the call
     * each round until the text equals want. It runs up to 300 rounds of 10 ms parking plus a
     * zero-length idle and returns the last reply either way.
     */
    Reply await(String m, String want) {
        Reply r = Reply.call(a, m);
        for (int i = 0; i < 300 && !(want == null ? r.answered : want.equals(r.toString())); i++) {
            LockSupport.parkNanos(10_000_000);
            r = want == null ? r : Reply.call(a, m);
            idleFor(0);
        }
        return r;
    }

    @Test public void speakTextWaitsForEngineAndReplacesWaitingRequest() {
        // Blank text is answered at once with ok=false, without waiting for an engine.
        assertEquals("success: {ok=false, error=播报内容为空}", say("  ").toString());
        Reply one = say("one");
        TextToSpeech engine = tts();
        // A second request while the engine is still starting answers the first with ok=false at
        // once and takes its place. Only two is spoken after init.
        Reply two = say("two");
        assertEquals("success: {ok=false, error=已被新的播报请求替换}", one.toString());
        assertFalse(two.answered);
        init(SUCCESS);
        assertEquals(OK, two.toString());
        // Once the engine is up, a request is spoken and answered within the call.
        assertEquals(OK, say("three").toString());
        assertEquals(List.of("two", "three"), shadowOf(engine).getSpokenTextList());
    }

    @Test public void clampsRateAndSetsLanguage() {
        say("a");
        init(SUCCESS);
        assertEquals(100, rate());
        assertEquals("zh", shadowOf(tts()).getCurrentLanguage().toString());
        // Rates are clamped: 3.0 would be 300 but gives 200, and 0.1 would be 10 but gives 60.
        for (double[] c : new double[][] {{3.0, 200}, {0.1, 60}}) {
            Reply.call(a, "speakText", "text", "b", "rate", c[0], "lang", "en");
            assertEquals((int) c[1], rate());
        }
        assertEquals("en", shadowOf(tts()).getCurrentLanguage().toString());
    }

    @Test public void answersInitFailureAndStartTimeout() {
        Reply failed = say("a");
        TextToSpeech first = tts();
        init(TextToSpeech.ERROR);
        idleFor(4500);
        assertEquals("success: {ok=false, error=语音引擎初始化失败}", failed.toString());
        // After a failed start, the next request shuts the old engine down and starts a new one.
        Reply late = say("b");
        assertTrue(shadowOf(first).isShutdown());
        // The start timeout is 4500 ms: at 4499 ms the reply is still open, and one more
        // millisecond answers it with the timeout error.
        idleFor(4499);
        assertFalse(late.answered);
        idleFor(1);
        assertEquals("success: {ok=false, error=语音引擎启动超时}", late.toString());
        // An engine that comes up after the timeout speaks nothing, because the waiting request
        // was already answered.
        init(SUCCESS);
        assertNull(shadowOf(tts()).getLastSpokenText());
    }

    @Test public void stopSpeakingAndIsSpeaking() {
        Reply dropped = say("a");
        // Stopping while a request waits for the engine answers that request with ok=false, as
        // checked at the end.
        assertEquals(T, call("stopSpeaking"));
        assertTrue(shadowOf(tts()).isStopped());
        say("b");
        // Unlike init, no idle follows onInit here; the test expects isSpeaking to be true on the
        // first check and false on the next.
        shadowOf(tts()).getOnInitListener().onInit(SUCCESS);
        assertEquals(T, call("isSpeaking"));
        assertEquals("success: false", call("isSpeaking"));
        assertEquals("success: {ok=false, error=播报已停止}", dropped.toString());
    }

    @Test public void recordsWavFileAndDestroyReleases() throws Exception {
        // Every read fills the buffer with 8192 and waits 5 ms. 8192 is a quarter of 32768, the
        // 16-bit sample range, which matches the 0.25 level expected below.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int o, int n, boolean block) {
                Arrays.fill(b, o, o + n, (short) 8192);
                LockSupport.parkNanos(5_000_000);
                return n;
            }
        });
        // Without RECORD_AUDIO granted, startRecording is refused with NO_PERMISSION.
        assertEquals("error NO_PERMISSION: Microphone permission required", call("startRecording"));
        shadowOf(a.getApplication()).grantPermissions(RECORD_AUDIO);
        assertEquals(T, await("startRecording", null).toString());
        assertEquals("success: 0.25", await("getRecordingLevel", "success: 0.25").toString());
        File wav = new File((String) await("stopRecording", null).value);
        // Once recording stops, the level reads 0.0.
        assertEquals("success: 0.0", call("getRecordingLevel"));
        byte[] d = Files.readAllBytes(wav.toPath());
        // Checks the 44-byte little-endian WAV header: the RIFF size at offset 4 is the file
        // length minus 8, the data size at offset 40 is the file length minus 44, and the first
        // sample at 44 is the fed 8192.
        ByteBuffer h = ByteBuffer.wrap(d).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(d, 0, 4));
        assertEquals(d.length - 8, h.getInt(4));
        assertEquals(d.length - 44, h.getInt(40));
        assertEquals(8192, h.getShort(44));
        await("startRecording", null);
        assertEquals(T, await("cancelRecording", null).toString());
        // Cancel is expected to delete its own recording, leaving only the first wav in the cache
        // folder.
        assertEquals(List.of(wav), List.of(a.getCacheDir().listFiles((f, n) -> n.endsWith(".wav"))));
        await("startRecording", null);
        // Keeps the live recorder from the view model so its release can be checked after destroy.
        AudioRecord rec = ReflectionHelpers.getField(a.getViewModel(), "recorder");
        say("a");
        // Destroying the activity while speech is pending and recording runs must shut the engine
        // down and release the recorder.
        controller.destroy();
        assertTrue(shadowOf(tts()).isShutdown());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, rec.getState());
    }
}
