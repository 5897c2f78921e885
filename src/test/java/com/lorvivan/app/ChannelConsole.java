/*
 * Drives MainActivity from a script file in which each line that is not blank or a comment is
 * either a method call sent over the app's channel or a host event beginning with @. Host events
 * grant or deny permissions, answer a picker, reopen the app, change the network, scan an image
 * file or wait. After each line, hostTick runs the main looper, brings up new TTS engines and runs
 * started services, and report prints answered replies, calls sent to Dart, new notifications,
 * started activities, finished MediaStore files and spoken text. The seen identity set makes each
 * object print or be handled once, and lastValue carries the previous reply's value into the next
 * line through {last}.
 */
package com.lorvivan.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.*;
import android.os.Looper;
import android.provider.MediaStore.MediaColumns;
import android.speech.tts.TextToSpeech;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import javax.imageio.ImageIO;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;
import unnamed.*;

/**
 * The start: runs MainActivity under Robolectric and plays the Dart side of its channel, one line of
 * the file named by -Dcalls at a time, then prints the reply and what the app and the host did.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelConsole {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MediaStoreHost media;
    /**
     * Calls not yet answered, keyed by a running number and method name, in send order.
     */
    private final Map<String, Reply> waiting = new LinkedHashMap<>();
    /**
     * The running TaskWatchService controller, or null; one controller is reused for every start
     * until the service stops.
     */
    private ServiceController<TaskWatchService> watch;
    /**
     * Compares by identity, so equal but distinct objects each count; it holds handled permission
     * requests, TTS engines, notifications and MediaStore rows.
     */
    private final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Index of the next outgoing Dart call to print.
     */
    private int callsShown;
    private int callCount;
    private Object lastValue;

    @Test
    public void run() throws Exception {
        // report reads the rows of this MediaStoreHost to list finished files.
        media = MediaStoreHost.install();
        // The microphone of this host hears a 440 Hz tone, delivered at the real rate.
        ShadowAudioRecord.setSourceProvider(rec -> new ShadowAudioRecord.AudioRecordSource() {
            private long sample;

            @Override
            public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
                // Sample n is 8000·sin(2π·440·n/16000), well inside the 16-bit range.
                for (int i = 0; i < size; i++, sample++) buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                // Sleeps as long as the samples would take to record: 1600 samples take 100 ms.
                pause(size * 1000L / 16000);
                return size;
            }
        });
        try {
            // setup() takes the activity through its start-up lifecycle, so it is live before the
            // first script line.
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            // Prints anything that start-up already produced.
            report();
            // The script path comes from the calls system property; without it, new File(null)
            // throws NullPointerException.
            for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                // {last} becomes the previous reply's value as text, or "null" before any answer.
                line = line.replace("{last}", String.valueOf(lastValue));
                if (line.startsWith("@")) hostEvent(line.split("\\s+", 2));
                else call(line);
                report();
            }
            // Ends the activity lifecycle before the tone source is removed.
            controller.pause().stop().destroy();
        } finally {
            // Removes the tone source whether or not the run failed.
            ShadowAudioRecord.clearSource();
        }
    }

    private void call(String line) throws Exception {
        // A line is METHOD or METHOD JSON; with no space the call carries null arguments, and
        // speak {"text":"hi"} sends method speak with a one-entry map.
        int space = line.indexOf(' ');
        String method = space < 0 ? line : line.substring(0, space);
        Map<String, Object> args = space < 0 ? null : toMap(new JSONObject(line.substring(space + 1)));
        Reply reply = new Reply();
        // Keys such as "#3 speak" number the calls so repeated methods stay apart.
        waiting.put("#" + (++callCount) + " " + method, reply);
        activity.engine.dartExecutor.binaryMessenger.invoke(Reply.CHANNEL, method, args, reply);
        // Waits up to 300 rounds of 10 ms, about 3 s plus tick time; an unanswered call stays in
        // waiting and prints whenever report later finds it answered.
        for (int i = 0; i < 300 && !reply.answered; i++) {
            hostTick();
            pause(10);
        }
        // One more tick to run work queued by the reply.
        hostTick();
    }

    private void hostEvent(String[] event) throws Exception {
        // The argument is everything after the first run of whitespace, or null.
        String arg = event.length > 1 ? event[1] : null;
        switch (event[0]) {
        case "@grant":
        case "@deny": {
            boolean grant = event[0].equals("@grant");
            // The host's permission state changes first, so later checks see it.
            if (grant) shadowOf(activity.getApplication()).grantPermissions(arg);
            else shadowOf(activity.getApplication()).denyPermissions(arg);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Answers only a request that was not answered before and that asked for this
            // permission; otherwise only the host state changes.
            if (request != null && seen.add(request) && Arrays.asList(request.requestedPermissions).contains(arg)) {
                // The host's permission dialog answers as the system does.
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, -1, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{arg})
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
            }
            break;
        }
        case "@pick": {
            // The next activity started for a result; when there is none, nothing is answered.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            if (picker == null) {
                System.out.println("  host: no picker is open");
            } else if (arg == null) {
                // @pick with no path cancels the picker.
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
            } else {
                // Hands the file's URI back as the picked data.
                shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg))));
            }
            break;
        }
        case "@open": {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
            // Delivers the launch intent, with a sessionId extra, to the running activity.
            controller.newIntent(launch.putExtra("sessionId", arg));
            break;
        }
        case "@network":
            network(arg);
            break;
        case "@scan": {
            // The image's ARGB pixels are copied into a Bitmap and analyzed as a rotation-0 frame
            // by a separate analyzer that only prints.
            BufferedImage image = ImageIO.read(new File(arg));
            int w = image.getWidth();
            int h = image.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(image.getRGB(0, 0, w, h, null, 0, w), w, h, Bitmap.Config.ARGB_8888);
            BarcodeAnalyzer analyzer = new BarcodeAnalyzer(
                    found -> System.out.println("  barcodes: " + found),
                    message -> System.out.println("  scan error: " + message));
            new CallDispatcher(0, analyzer).analyzeImage(CameraFrame.fromBitmap(bitmap, 0));
            break;
        }
        case "@wait": {
            // Spends the given milliseconds in 20 ms steps, each one advancing the looper clock by
            // 20 ms and ticking the host, so delayed tasks such as timeouts fire.
            long end = System.currentTimeMillis() + Long.parseLong(arg);
            while (System.currentTimeMillis() < end) {
                pause(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                hostTick();
            }
            break;
        }
        default:
            System.out.println("  host: unknown event " + event[0]);
        }
        // Every event ends with a tick.
        hostTick();
    }

    /** The host's network changes; Robolectric tells the registered callbacks of new capabilities. */
    private void network(String type) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        // "none" clears the active network and tells each registered callback, iterated from a
        // copy, that the network was lost.
        if ("none".equals(type)) {
            Network lost = cm.getActiveNetwork();
            shadowOf(cm).setActiveNetworkInfo(null);
            for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) callback.onLost(lost);
            return;
        }
        // Any value other than exactly "wifi" is set up as cellular.
        boolean wifi = "wifi".equals(type);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The capabilities carry only the one transport type.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** What the device does by itself: the looper runs, a new speech engine comes up, started services run. */
    private void hostTick() {
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Each new engine gets one successful onInit, and then the looper runs the replies it
        // posted.
        if (tts != null && seen.add(tts)) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Drains every service start queued since the last tick and runs each one in order.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("  service started: " + started.getComponent().getClassName() + " " + started.getExtras());
            runService(started);
        }
        for (Intent stopped; (stopped = shadowOf(activity.getApplication()).getNextStoppedService()) != null; ) {
            System.out.println("  service stopped: " + stopped.getComponent().getClassName());
            // Any stop destroys the running service controller.
            if (watch != null) watch.destroy();
            watch = null;
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runService(Intent intent) {
        // The first start creates the service; later starts hand the existing one the new intent.
        watch = watch == null ? Robolectric.buildService(TaskWatchService.class, intent).create() : watch.withIntent(intent);
        // Every command uses flags 0 and start id 1.
        watch.startCommand(0, 1);
        Notification foreground = shadowOf(watch.get()).getLastForegroundNotification();
        // A foreground notification prints only the first time that instance is seen.
        if (foreground != null && seen.add(foreground)) {
            System.out.println("  foreground notification " + shadowOf(watch.get()).getLastForegroundNotificationId() + ": " + describe(foreground));
        }
        // A service that stopped itself is torn down at once.
        if (shadowOf(watch.get()).isStoppedBySelf()) {
            System.out.println("  service stopped itself");
            watch.destroy();
            watch = null;
        }
    }

    private void report() {
        // Prints and removes answered calls in send order; lastValue ends as the value of the last
        // reply printed.
        waiting.entrySet().removeIf(entry -> {
            Reply reply = entry.getValue();
            if (!reply.answered) return false;
            System.out.println("  " + entry.getKey() + " " + reply);
            lastValue = reply.value;
            return true;
        });
        ChannelMessenger messenger = activity.engine.dartExecutor.binaryMessenger;
        // Prints only the Dart calls added since the last report.
        for (; callsShown < messenger.callsToDart.size(); callsShown++) {
            TaggedRecord call = messenger.callsToDart.get(callsShown);
            System.out.println("  to Dart: " + call.target + "(" + call.payload + ")");
        }
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (seen.add(n)) System.out.println("  notification posted: " + describe(n));
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  activity started: action=" + started.getAction() + " data=" + started.getData() + " type=" + started.getType());
        }
        for (Map.Entry<Long, android.content.ContentValues> row : media.rows.entrySet()) {
            // Lists only rows whose IS_PENDING is 0, meaning finished writes, once each; rows
            // still pending or lacking the column are skipped.
            if (Integer.valueOf(0).equals(row.getValue().getAsInteger(MediaColumns.IS_PENDING)) && seen.add(row.getValue())) {
                System.out.println("  MediaStore file: " + row.getValue().getAsString(MediaColumns.DISPLAY_NAME)
                        + " in " + row.getValue().getAsString(MediaColumns.RELATIVE_PATH)
                        + ", " + media.file(row.getKey()).length() + " bytes");
            }
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Cleared after printing so the same speech isn't shown again.
        if (tts != null && shadowOf(tts).getLastSpokenText() != null) {
            System.out.println("  spoken: " + shadowOf(tts).getLastSpokenText());
            shadowOf(tts).clearLastSpokenText();
        }
    }

    private static String describe(Notification n) {
        return "channel=" + n.getChannelId() + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " flags=0x" + Integer.toHexString(n.flags);
    }

    /** JSON arguments as Dart's codec hands them over; a string "file:PATH" is that file's bytes. */
    private static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.get(key);
            // A value such as "file:img.png" is replaced by that file's bytes.
            if (value instanceof String && ((String) value).startsWith("file:")) {
                value = Files.readAllBytes(new File(((String) value).substring(5)).toPath());
            } else if (value == JSONObject.NULL) {
                value = null;
            }
            map.put(key, value);
        }
        return map;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of losing it.
            Thread.currentThread().interrupt();
        }
    }
}
