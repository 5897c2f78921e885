/*
 * Routes callbacks from many unrelated interfaces into one class, using the pair (kind, target) to
 * decide what each call means and how target must be cast. onMethodCall serves named
 * platform-channel requests against a MainActivity: device info, notifications, recording,
 * text-to-speech, file picking and saving. analyzeImage, onImageAvailable and deliver carry camera
 * frames into ML Kit barcode scanning and a small frame queue. shutdown adapts three
 * completer-based teardown paths: a job, a camera registry's deinit, and full camera shutdown.
 * Because every instance casts target blindly, creating one with the wrong kind for its target
 * fails with a ClassCastException only when a callback arrives.
 */
package unnamed;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.common.InputImage;
import com.lorvivan.app.MainActivity;
import com.lorvivan.app.R;
import com.lorvivan.app.TaskWatchService;

import java.net.NetworkInterface;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Forwards callbacks of several interfaces to {@code target}; {@code kind} selects the
 * behaviour where one interface is used for more than one purpose.
 */
public final class CallDispatcher implements CompleterResolver, FrameAnalyzer, FutureTransform, ReplyHandler, ChannelCallHandler, ImageAvailableListener, SuccessListener, FailureListener, CompleteListener, ZoomSuggestionOptions.ZoomCallback {
    /**
     * Only stores the pair; no checking is done, so kind and target must match whatever callback
     * this instance will later receive.
     */
    public CallDispatcher(int kind, Object target) { this.kind = kind; this.target = target; }
    /**
     * Used only where one interface serves several purposes: 3 and the default in analyzeImage, 10
     * in deliver, 9 in onImageAvailable, and 0, 1 or other in shutdown.
     */
    public final int kind;
    /**
     * Cast to a different type in every callback; for onMethodCall it must be a MainActivity.
     */
    public final Object target;

    @Override
    public void onMethodCall(TaggedRecord call, CallResult result) {
        // Each case replies through result exactly once, either directly or from a runnable or
        // pending slot that takes ownership of it; unknown names fall to notImplemented.
        MainActivity activity = (MainActivity) target;
        switch ((String) call.target) {
        case "getDeviceInfo": {
            String androidId = "";
            // The ID lookup can fail or return null; both leave an empty string so the reply map
            // never holds null.
            try { androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID); if (androidId == null) androidId = ""; } catch (Exception ignored) {}
            String brand = Build.BRAND != null ? Build.BRAND : "";
            String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            String model = Build.MODEL != null ? Build.MODEL : "";
            String device = Build.DEVICE != null ? Build.DEVICE : "";
            String product = Build.PRODUCT != null ? Build.PRODUCT : "";
            String av = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
            String mac = "";
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                if (en != null) {
                    for (NetworkInterface ni : Collections.list(en)) {
                        // Loopback and down interfaces are skipped because they carry no usable
                        // hardware address.
                        if (ni.isLoopback() || !ni.isUp()) continue;
                        byte[] hw = ni.getHardwareAddress();
                        // Only 6-byte addresses are formatted, giving strings like
                        // "aa:bb:cc:dd:ee:ff" with two hex digits per byte.
                        if (hw == null || hw.length != 6) continue;
                        mac = HexFormatter.joinToString(hw, ":", new ZeroPadder(6), 30);
                        // The two placeholder addresses are cleared and the search continues; the
                        // first real address ends the loop, and an empty string is returned when
                        // none is found.
                        if (mac.equals("02:00:00:00:00:00") || mac.equals("00:00:00:00:00:00")) mac = ""; else break;
                    }
                }
            } catch (Exception ignored) {}
            result.success(KeyValueMaps.mapOf(new KeyValue[]{
                new KeyValue("brand", brand),
                new KeyValue("manufacturer", manufacturer),
                new KeyValue("model", model),
                new KeyValue("device", device),
                new KeyValue("product", product),
                new KeyValue("androidVer", av),
                new KeyValue("androidId", androidId),
                new KeyValue("mac", mac),
                new KeyValue("appVersion", activity.getAppVersion())
            }));
            break;
        }
        case "stopRecording":
            // Recording control runs on backgroundExecutor, and the runnable is given result so it
            // can reply from that thread; the number passed selects the action inside
            // ChannelRunnable.
            activity.backgroundExecutor.execute(new ChannelRunnable(activity, result, 2));
            break;
        case "consumePendingSessionId": {
            // Read-and-clear: a second call returns null until pendingSessionId is set again.
            String p = activity.pendingSessionId;
            activity.pendingSessionId = null;
            result.success(p);
            break;
        }
        case "installApk": {
            String path = (String) call.argument("path");
            if (path == null) path = "";
            try {
                activity.installApk(path);
                result.success(Boolean.TRUE);
            } catch (Exception e) {
                // Failures come back as a channel error carrying the exception message, unlike the
                // service calls below, which answer false.
                result.error("INSTALL_ERR", e.getMessage(), null);
            }
            break;
        }
        case "startWatchService": {
            String title = (String) call.argument("title");
            if (title == null) title = "";
            String body = (String) call.argument("body");
            if (body == null) body = "";
            String sessionId = (String) call.argument("sessionId");
            try {
                Intent svc = new Intent(activity, TaskWatchService.class);
                svc.putExtra("title", title);
                svc.putExtra("body", body);
                // The session id is attached only when it is non-blank, so the service can tell a
                // plain start from one tied to a session.
                if (sessionId != null && !StringUtils.isBlank(sessionId)) svc.putExtra("sessionId", sessionId);
                // From API 26 a background start must go through the foreground-service path;
                // older releases use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ServiceStarter.startForegroundService(activity, svc);
                } else {
                    activity.startService(svc);
                }
                result.success(Boolean.TRUE);
            } catch (Exception e) {
                // Any failure to start is reported as a false success, never as a channel error.
                result.success(Boolean.FALSE);
            }
            break;
        }
        case "stopWatchService":
            try {
                activity.stopService(new Intent(activity, TaskWatchService.class));
                result.success(Boolean.TRUE);
            } catch (Exception e) {
                result.success(Boolean.FALSE);
            }
            break;
        case "openTtsSettings":
            try {
                Intent i = new Intent("com.android.settings.TTS_SETTINGS");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
                result.success(Boolean.TRUE);
            } catch (Exception e) {
                result.success(Boolean.FALSE);
            }
            break;
        case "isHeadsetAudioConnected": {
            boolean found = false;
            AudioManager am = null;
            Object s = activity.getViewModel().context.getSystemService(Context.AUDIO_SERVICE);
            if (s instanceof AudioManager) am = (AudioManager) s;
            if (am != null) {
                for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    // Any wired, USB or Bluetooth output counts as a headset; the BLE types are
                    // checked only from API 31, where those constants exist.
                    if (d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                            || d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                            || d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                            || d.getType() == AudioDeviceInfo.TYPE_USB_HEADSET
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET || d.getType() == AudioDeviceInfo.TYPE_BLE_SPEAKER))) {
                        found = true;
                        break;
                    }
                }
            }
            // Stays false when no AudioManager is available.
            result.success(found);
            break;
        }
        case "getCacheDir":
            result.success(activity.getCacheDir().getAbsolutePath());
            break;
        case "saveToDownloads": {
            String name = (String) call.argument("name");
            if (name == null) name = "artifact.bin";
            String mimeType = (String) call.argument("mimeType");
            if (mimeType == null) mimeType = "application/octet-stream";
            byte[] bytes = (byte[]) call.argument("bytes");
            // An absent or zero-length payload is rejected before saveDownload is called, so no
            // empty file is ever written.
            if (bytes == null || bytes.length == 0) {
                result.error("EMPTY_BYTES", "Empty file content", null);
                break;
            }
            try {
                result.success(activity.saveDownload(name, mimeType, bytes));
            } catch (Exception e) {
                result.error("SAVE_ERR", e.getMessage(), null);
            }
            break;
        }
        case "getNetworkTransport":
            result.success(activity.getNetworkType());
            break;
        case "getAppVersion":
            result.success(activity.getAppVersion());
            break;
        case "showNotification": {
            String title = (String) call.argument("title");
            if (title == null) title = "LorviVan";
            String body = (String) call.argument("body");
            if (body == null) body = "";
            Boolean impBool = (Boolean) call.argument("important");
            boolean important = impBool != null && impBool;
            String sessionId = (String) call.argument("sessionId");
            boolean ok = true;
            // The runtime notification permission exists only from API 33; below that, posting is
            // assumed to be allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ok = PermissionHelper.checkPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            }
            if (ok) {
                PendingIntent pi = null;
                Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (sessionId != null && !StringUtils.isBlank(sessionId)) launch.putExtra("sessionId", sessionId);
                }
                // The sign bit is masked so the request code is non-negative; for example a hash
                // of -5 becomes 2147483643. Distinct sessions therefore get distinct
                // PendingIntents, while without a session the code 0 is shared.
                int reqCode = (sessionId != null && !StringUtils.isBlank(sessionId)) ? (sessionId.hashCode() & 0x7FFFFFFF) : 0;
                // FLAG_UPDATE_CURRENT replaces the extras of an existing intent with the same
                // request code, so the newest sessionId wins.
                if (launch != null) pi = PendingIntent.getActivity(activity, reqCode, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                String channelId = important ? "lorvivan_important" : "lorvivan_tasks";
                NotificationBuilder n = new NotificationBuilder(activity, channelId);
                n.notification.icon = R.mipmap.ic_launcher;
                // Title, text and style text are all passed through the same length limiter before
                // display.
                n.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
                n.contentText = NotificationBuilder.limitCharSequenceLength(body);
                TaggedRecord style = new TaggedRecord(7);
                style.payload = NotificationBuilder.limitCharSequenceLength(body);
                n.setStyle(style);
                n.addFlag(Notification.FLAG_AUTO_CANCEL);
                n.contentIntent = pi;
                // Important notifications use the separate channel chosen above and, in addition,
                // high priority, the alarm category, default sound, vibration and lights.
                if (important) {
                    n.priority = Notification.PRIORITY_HIGH;
                    n.category = Notification.CATEGORY_ALARM;
                    Notification notification = n.notification;
                    notification.defaults = Notification.DEFAULT_ALL;
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                }
                NotificationManager nm = activity.getSystemService(NotificationManager.class);
                // The id is the current time modulo 100000, in the range 0 to 99999; for example a
                // time ending in ...23456 ms gives 23456. Notifications posted at different times
                // therefore usually stack rather than replace each other.
                if (nm != null) nm.notify((int) (System.currentTimeMillis() % 100000), n.build());
            }
            // Answers true even when the permission was denied and nothing was posted.
            result.success(Boolean.TRUE);
            break;
        }
        case "requestAudioPermission":
            if (PermissionHelper.checkPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                result.success(Boolean.TRUE);
            } else {
                // Only one permission request is tracked; an earlier caller still waiting is
                // answered false before its slot is taken, so no reply is left pending forever.
                if (activity.pendingPermission != null) activity.pendingPermission.success(Boolean.FALSE);
                activity.pendingPermission = result;
                PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, activity.PERM_REQ);
            }
            break;
        case "startRecording":
            // The permission is checked again here, so recording never starts without it, even if
            // requestAudioPermission was skipped.
            if (PermissionHelper.checkPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                result.error("NO_PERMISSION", "Microphone permission required", null);
            } else {
                activity.backgroundExecutor.execute(new ChannelRunnable(activity, result, 1));
            }
            break;
        case "cancelRecording":
            activity.backgroundExecutor.execute(new ChannelRunnable(activity, result, 0));
            break;
        case "speakText": {
            String text = (String) call.argument("text");
            if (text == null) text = "";
            String lang = (String) call.argument("lang");
            if (lang == null) lang = "zh";
            Number rateNum = (Number) call.argument("rate");
            // A missing rate defaults to 1.0; the value is clamped below.
            float rate = rateNum != null ? rateNum.floatValue() : 1.0f;
            SpeechAudioManager manager = activity.getViewModel();
            // All speech replies go through this wrapper as a map with ok and, when it failed,
            // error.
            ReplyWrapper r = new ReplyWrapper(result, 0);
            String t = StringUtils.trim(text).toString();
            // Text that is blank after trimming is answered immediately with ok false and never
            // reaches the engine.
            if (t.length() == 0) {
                r.invoke(KeyValueMaps.mapOf(new KeyValue[]{new KeyValue("ok", false), new KeyValue("error", "播报内容为空")}));
                return;
            }
            // Clamps the rate to 0.6..2.0; for example 3.0 becomes 2.0 and 0.5 becomes 0.6.
            float rr = rate < 0.6f ? 0.6f : (rate > 2.0f ? 2.0f : rate);
            // Shared with the pending SpeechCallback so the reply is delivered at most once,
            // whichever path completes first.
            AtomicBoolean done = new AtomicBoolean(false);
            TextToSpeech ttsLocal = manager.tts;
            if (ttsLocal != null && manager.ttsReady) {
                Map<String, Object> reply = manager.speakText(t, lang, rr);
                // The engine is ready, so it speaks now and the reply is posted to the main
                // handler.
                if (done.compareAndSet(false, true)) manager.mainHandler.post(new ResultRunnable(4, r, reply));
            } else {
                VoiceListener prev = manager.listener;
                // Only one request waits for the engine; the one it displaces is answered with ok
                // false before the new one takes its place.
                if (prev != null) prev.callback.invoke(KeyValueMaps.mapOf(new KeyValue[]{new KeyValue("ok", false), new KeyValue("error", "已被新的播报请求替换")}));
                VoiceListener pending = new VoiceListener(t, lang, rr, new SpeechCallback(done, manager, r));
                manager.listener = pending;
                // While a re-initialisation is already under way, the new request is only queued
                // as the listener; starting a second engine is avoided.
                if (manager.ttsInitializing) break;
                try {
                    TextToSpeech oldTts = manager.tts;
                    // The old engine is shut down first, and the fields are reset before the new
                    // one is created, so the ready path above cannot use it in between.
                    if (oldTts != null) oldTts.shutdown();
                } catch (Exception ignored) {}
                manager.tts = null;
                manager.ttsReady = false;
                manager.ttsInitializing = true;
                // A follow-up task is scheduled 4500 ms later on the main handler, alongside
                // creation of the new engine, whose init listener receives manager.
                manager.mainHandler.postDelayed(new TaskRunnable(24, manager), 4500);
                manager.tts = new TextToSpeech(manager.context.getApplicationContext(),
                    new TtsInitListener(manager));
            }
            break;
        }
        case "stopSpeaking": {
            SpeechAudioManager manager = activity.getViewModel();
            // A request still waiting for engine start-up is answered with ok false, then dropped.
            VoiceListener prev = manager.listener;
            if (prev != null) prev.callback.invoke(SpeechAudioManager.failure("播报已停止"));
            manager.listener = null;
            manager.speaking.set(false);
            try {
                TextToSpeech ttsLocal = manager.tts;
                if (ttsLocal != null) ttsLocal.stop();
            } catch (Exception ignored) {}
            result.success(Boolean.TRUE);
            break;
        }
        case "isSpeaking": {
            SpeechAudioManager manager = activity.getViewModel();
            boolean s = manager.speaking.get();
            TextToSpeech ttsLocal = manager.tts;
            // Reports speaking if either the manager's own flag or the engine says so.
            if (!s && ttsLocal != null) s = ttsLocal.isSpeaking();
            result.success(s);
            break;
        }
        case "pickImage":
            // As with permissions, one picker result is tracked; a previous caller is answered
            // with null before it is replaced.
            if (activity.pendingFilePick != null) activity.pendingFilePick.success(null);
            activity.pendingFilePick = result;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), activity.FILE_REQ);
            break;
        case "getRecordingLevel": {
            SpeechAudioManager manager = activity.getViewModel();
            // Returns 0.0 whenever recording is off, so stale levels are never reported.
            result.success(manager.recording.get() ? (double) manager.currentLevel : 0.0);
            break;
        }
        default:
            result.notImplemented();
        }
    }

    /**
     * Kind 3 forwards to another dispatcher; otherwise target is a BarcodeAnalyzer. Every exit
     * path must close the frame, either directly or through releaseFrame, or the camera stops
     * delivering new frames.
     */
    public void analyzeImage(CameraFrame imageProxy) {
        switch (kind) {
        case 3:
            ((CallDispatcher) target).analyzeImage(imageProxy);
            break;
        default: {
            BarcodeAnalyzer analyzer = (BarcodeAnalyzer) target;
            FrameInfo imageInfo = imageProxy.imageInfo;
            Image mediaImage = imageProxy.imageSource.getImage();
            if (mediaImage == null) {
                imageProxy.close();
                break;
            }

            // In NORMAL mode, skip the frame while a previous one is still being processed
            if (analyzer.zoomMode == ZoomMode.NORMAL && analyzer.processing) {
                imageProxy.close();
                break;
            }

            if (analyzer.zoomMode == ZoomMode.NORMAL) {
                // Mark as processing; a delayed task on the main looper follows
                analyzer.processing = true;
                // A timeout task is posted on the main looper after processingTimeoutMs, so that
                // the flag does not stay set forever if no result ever arrives.
                new Handler(Looper.getMainLooper()).postDelayed(new TaskRunnable(15, analyzer), analyzer.processingTimeoutMs);
            }

            // Holds the decoded bitmap so releaseFrame can free it together with the frame; the
            // flag lets listeners detect whether a result was already sent.
            ValueHolder reusedBitmap = new ValueHolder();
            AtomicBoolean barcodeResultSent = new AtomicBoolean(false);

            InputImage inputImage;
            try {
                if (analyzer.rotateBitmap) {
                    Bitmap automaticallyRotatedBitmap = BitmapConverter.toBitmap(imageProxy);
                    try {
                        reusedBitmap.value = BitmapDecoder.decode(automaticallyRotatedBitmap);
                    } finally {
                        // The intermediate bitmap is recycled even when decoding throws; only the
                        // decoded copy is kept.
                        automaticallyRotatedBitmap.recycle();
                    }

                    inputImage = InputImage.fromBitmap((Bitmap) reusedBitmap.value, imageInfo.getRotationDegrees());
                } else {
                    inputImage = (InputImage) analyzer.imageConverter.convert(mediaImage, imageInfo.getRotationDegrees());
                }
            } catch (Exception ex) {
                BarcodeAnalyzer.releaseFrame(barcodeResultSent, reusedBitmap, imageProxy);

                String errorMessage = ex.getLocalizedMessage();
                // The localized message is preferred, with toString as a fallback when the
                // exception carries no message.
                analyzer.errorHandler.invoke(errorMessage == null ? ex.toString() : errorMessage);
                break;
            }

            BarcodeScanner scanner = analyzer.scanner;
            if (scanner == null) {
                // Without a scanner the frame is released silently, with no error reported.
                BarcodeAnalyzer.releaseFrame(barcodeResultSent, reusedBitmap, imageProxy);
                break;
            }

            // Pass image to an ML Kit Vision API
            try {
                PendingTask task = scanner.process(inputImage);
                BarcodeListener barcodeListener = new BarcodeListener(analyzer, imageProxy, inputImage, barcodeResultSent, reusedBitmap);
                // Kind 10 makes deliver hand the successful result to barcodeListener.
                CallDispatcher successListener = new CallDispatcher(10, barcodeListener);
                PendingTaskImpl taskImpl = (PendingTaskImpl) task;
                MainThreadExecutor executor = TaskExecutor.mainThread;
                taskImpl.addSuccessListener(executor, successListener);
                taskImpl.addFailureListener(executor, new ResultListener(analyzer, barcodeResultSent, reusedBitmap, imageProxy));
                // Success, failure and cancel listeners all run on the main thread, and each path
                // frees the frame.
                taskImpl.addCanceledListener(executor, () -> BarcodeAnalyzer.releaseFrame(barcodeResultSent, reusedBitmap, imageProxy));
            } catch (Exception ex) {
                BarcodeAnalyzer.releaseFrame(barcodeResultSent, reusedBitmap, imageProxy);

                String errorMessage = ex.getLocalizedMessage();
                analyzer.errorHandler.invoke(errorMessage == null ? ex.toString() : errorMessage);
            }
            break;
        }
        }
    }

    @Override
    public PendingFuture apply(Object input) {
        return (PendingFuture) ((ScheduledTaskBase) target).invoke(input);
    }

    @Override
    public Object applyAsVoid(Object input) {
        return ((FunctionWrapper) target).invoke(input);
    }

    @Override
    public void deliver(Object message) {
        // Kind 10 carries barcode results; any other kind hands the message to a generic
        // SuccessConsumer.
        switch (kind) {
        case 10:
            ((BarcodeListener) target).invoke(message);
            break;
        default:
            ((SuccessConsumer) target).invoke(message);
            break;
        }
    }

    @Override
    public void onImageAvailable(FrameReader reader) {
        try {
        switch (kind) {
        // The count is increased under the counter's lock before handleFrame runs, so readers of
        // pendingCount see the frame as pending first.
        case 9: {
            FrameCounter counter = (FrameCounter) target;
            synchronized (counter.lock) {
                counter.pendingCount++;
            }
            counter.handleFrame(reader);
            break;
        }
        default: {
            ImageAnalysisState imageAnalyzerController = (ImageAnalysisState) target;
            try {
                ImageHandle image = reader.acquireLatestImage();
                if (image != null) {
                    TaggedRecord frameQueue = imageAnalyzerController.frameQueue;
                    FrameInfo imageInfo = image.getImageInfo();
                    CaptureMetadata captureResult = imageInfo instanceof CaptureResultInfo ? ((CaptureResultInfo) imageInfo).captureResult : null;
                    // A frame is kept only when focus is locked or passively focused and both
                    // exposure and white balance have converged; all other frames are closed at
                    // once.
                    if (captureResult != null && (captureResult.getFocusState() == FocusState.LOCKED_FOCUSED || captureResult.getFocusState() == FocusState.PASSIVE_FOCUSED) && captureResult.getExposureState() == ExposureState.CONVERGED && captureResult.getWhiteBalanceState() == WhiteBalanceState.CONVERGED) {
                        ImageHandle evicted = null;
                        synchronized (frameQueue.payload) {
                            // Keep at most three frames, dropping the oldest
                            if (((ArrayDeque) frameQueue.target).size() >= 3) {
                                // Because the check runs before each add, the queue never holds
                                // more than three frames.
                                evicted = (ImageHandle) frameQueue.pollOldest();
                            }
                            ((ArrayDeque) frameQueue.target).addFirst(image);
                        }
                        if (evicted != null) {
                            // The evicted frame is closed after the lock is released, keeping the
                            // synchronized block short.
                            evicted.close();
                        }
                    } else {
                        image.close();
                    }
                }
            } catch (IllegalStateException e) {
                // A reader that is already closed throws IllegalStateException; this is only
                // logged, and the callback returns normally.
                if (LogGuard.isErrorLoggable()) {
                    Log.e("CXCP", "Failed to acquire latest image");
                }
            }
            break;
        }
        }
        } catch (Throwable thrown) {
            // Rethrows any other throwable unchanged, including checked ones, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onKeyEventReply(Object reply) {
        // The receiver is itself a dispatcher whose target is the KeyEventResponder that is told
        // the outcome.
        CallDispatcher receiver = (CallDispatcher) target;
        boolean handled = false;

        if (reply != null) {
            try {
                JSONObject annotations = (JSONObject) reply;
                // getBoolean throws when the key is missing or not a boolean; handled then stays
                // false, so the event is treated as unhandled. A null reply is treated the same
                // way.
                handled = annotations.getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }

        ((KeyEventResponder) receiver.target).onHandled(handled);
    }

    @Override
    public void onComplete(PendingTask task) {
        BarcodeScanner scanner = (BarcodeScanner) target;
        // The scanner is closed once the task completes, whether it succeeded or not.
        scanner.close();
    }

    @Override
    public void onFailure(Exception ex) {
        ErrorCallback errorCallback = (ErrorCallback) target;
        String errorMessage = ex.getLocalizedMessage();
        errorCallback.invoke(errorMessage == null ? ex.toString() : errorMessage);
    }

    @Override
    public boolean setZoom(float ratio) {
        ZoomController zoomController = (ZoomController) target;
        try {
            BarcodeAnalyzer analyzer = zoomController.analyzer;
            ActiveCamera camera = analyzer.camera;
            if (camera == null) {
                // With no bound camera, zoom is refused and false is returned instead of throwing.
                throw new ZoomException();
            }
            ((ZoomControl) camera.cameraControl()).setZoomRatio(ratio);
            return true;
        } catch (ZoomException e) {
            return false;
        }
    }

    @Override
    public Object shutdown(ShutdownCallback completer) {
        // Returns a descriptive string and arranges for completer to be completed later by the
        // chosen teardown path.
        switch (kind) {
        case 0:
            ((JobHandle) target).invokeOnCompletion(new ScheduledTaskBase(1, completer));
            return "Job.asListenableFuture";
        case 1:
            CameraRegistry repo = (CameraRegistry) target;
            synchronized (repo.lock) {
                // Only stores the completer under the lock; the registry's release logic is then
                // responsible for completing it.
                repo.deinitCompleter = completer;
            }
            return "CameraRepository-deinit";
        default:
            CameraShutdownState state = (CameraShutdownState) target;
            state.coordinator.shutdown();
            // The rotation monitor is torn down only if it was ever created, so shutdown does not
            // create it just to disable it.
            if (state.rotationMonitor.isInitialized()) {
                RotationMonitor rotationMonitor = state.rotationMonitor.getValue();
                synchronized (rotationMonitor.lock) {
                    rotationMonitor.listener.disable();
                    rotationMonitor.callbacks.clear();
                    // -1 marks that no rotation is known, so the next reading is always treated as
                    // new.
                    rotationMonitor.lastRotation = -1;
                }
            }
            PendingFuture cameraRepositoryFuture;
            CameraRegistry cameraRepository = state.cameraRegistry;
            synchronized (cameraRepository.lock) {
                if (!cameraRepository.cameras.isEmpty()) {
                    cameraRepositoryFuture = cameraRepository.deinitFuture;
                    // An existing deinit future is reused, so repeated shutdowns while cameras are
                    // still releasing share one future.
                    if (cameraRepositoryFuture == null) {
                        cameraRepositoryFuture = FutureAdapter.getFuture(new CallDispatcher(1, cameraRepository));
                        cameraRepository.deinitFuture = cameraRepositoryFuture;
                    }
                    // Cameras move to releasingCameras before release starts; each release
                    // listener receives its camera, and the live map is cleared afterwards.
                    cameraRepository.releasingCameras.addAll(cameraRepository.cameras.values());
                    for (CameraHandle camera : cameraRepository.cameras.values()) {
                        camera.release().addListener(new Callback(7, cameraRepository, camera), Executors2.directExecutor());
                    }
                    cameraRepository.cameras.clear();
                } else {
                    cameraRepositoryFuture = cameraRepository.deinitFuture;
                    if (cameraRepositoryFuture == null) {
                        // With no cameras and no deinit in progress, shutdown goes on with an
                        // already completed future.
                        cameraRepositoryFuture = CompletedFuture.EMPTY;
                    }
                }
            }
            // completer is completed from the registry future's listener, which runs on
            // state.executor.
            cameraRepositoryFuture.addListener(new Callback(9, state, completer), state.executor);
            return "CameraX shutdownInternal";
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the compiler accepts checked exceptions without a
        // throws clause; the declared return type only lets callers write throw.
        throw (T) thrown;
    }
}
