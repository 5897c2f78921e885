/*
 * Drives MainActivity's method channel from the Dart side through Reply under Robolectric, and
 * checks each answer as one string. The helpers supply what the calls need from the platform:
 * answer completes the latest runtime-permission request, net gives the active network a single
 * transport, pick answers the document picker, and toDart lists what the activity sent into Dart.
 * Each test starts its own activity. Start-up already asks for a permission, so permission tests
 * answer that request first to keep later requests in step.
 */
package com.lorvivan.app;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static android.content.Intent.*;
import static android.content.pm.PackageManager.*;
import static android.net.NetworkCapabilities.*;
import static android.os.Looper.getMainLooper;
import static android.provider.MediaStore.MediaColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.*;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
  static String call(MainActivity a, String method, Object... kv) {
    return Reply.call(a, method, kv).toString();
  }

  /**
   * Joins every call the activity made into Dart as target:payload, in call order, so a whole
   * sequence of events compares as one string.
   */
  static String toDart(MainActivity a) {
    return String.join(",", a.engine.dartExecutor.binaryMessenger.callsToDart.stream().map(t -> t.target + ":" + t.payload).toList());
  }

  static String await(Reply r) throws Exception {
    // Polls up to 500 rounds, sleeping 10 ms and idling the main looper each round, for calls that
    // answer after the single idle in Reply.call, such as downloadFile. A reply still open after
    // about 5 s prints as (no reply yet).
    for (int i = 0; i < 500 && !r.answered; i++, Thread.sleep(10)) shadowOf(getMainLooper()).idle();
    return r.toString();
  }

  /**
   * Sends the permission result back through the requestPermissions dispatch key with result code
   * -1. Only the first requested permission gets a result, and its name is returned so the test
   * can see which request was completed.
   */
  static String answer(MainActivity a, int result) {
    var req = shadowOf(a).getLastRequestedPermission();
    shadowOf(a).internalCallDispatchActivityResult("@android:requestPermissions:", req.requestCode, -1, new Intent()
        .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
        .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    return req.requestedPermissions[0];
  }

  /**
   * Gives the active network capabilities with just this transport, then returns what
   * getNetworkTransport reports for it.
   */
  static String net(MainActivity a, int transport) {
    var cm = a.getSystemService(ConnectivityManager.class);
    var caps = shadowOf(ShadowNetworkCapabilities.newInstance()).addTransportType(transport);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    return call(a, "getNetworkTransport");
  }

  /**
   * Starts pickImage, checks that it launched an open-document request for images, and answers it
   * with this result code and data. The returned Reply holds the activity's answer.
   */
  static Reply pick(MainActivity a, int resultCode, Intent data) {
    var r = Reply.call(a, "pickImage");
    var i = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(ACTION_OPEN_DOCUMENT + " image/*", i.getAction() + " " + i.getType());
    shadowOf(a).receiveResult(i, resultCode, data);
    return r;
  }

  static MainActivity start() {
    return Robolectric.setupActivity(MainActivity.class);
  }

  @Test
  public void permissions() {
    var a = start();
    answer(a, PERMISSION_DENIED); // the start-up notification request
    shadowOf(a.getApplication()).grantPermissions(CAMERA);
    assertEquals("success: true", call(a, "checkPermission", "permission", CAMERA));
    // Without a permission argument the check answers false rather than an error.
    assertEquals("success: false", call(a, "checkPermission"));
    assertEquals("success: true", call(a, "requestPermission", "permission", CAMERA));
    var r = Reply.call(a, "requestPermission", "permission", RECORD_AUDIO);
    // A second request for the same permission answers the first one false at once, while the
    // permission dialog stays open, as answer then shows.
    Reply.call(a, "requestPermission", "permission", RECORD_AUDIO);
    assertEquals("success: false", r.toString());
    assertEquals(RECORD_AUDIO, answer(a, PERMISSION_DENIED));
    r = Reply.call(a, "requestAudioPermission");
    // requestAudioPermission behaves the same way: a repeated call answers the earlier one false.
    Reply.call(a, "requestAudioPermission");
    assertEquals("success: false", r.toString());
    answer(a, PERMISSION_DENIED);
    // With nothing else pending, granting RECORD_AUDIO answers this audio request true.
    r = Reply.call(a, "requestAudioPermission");
    assertEquals(RECORD_AUDIO, answer(a, PERMISSION_GRANTED));
    assertEquals("success: true", r.toString());
  }

  @Test
  public void pickImage() throws Exception {
    var a = start();
    var img = new File(a.getCacheDir(), "p.png");
    Files.write(img.toPath(), new byte[] {7, 8, 9});
    var data = new Intent().setData(Uri.fromFile(img));
    // The expected name is image.png, not the file's own p.png, and Reply shows the 3 bytes only
    // as their count.
    assertEquals("success: {name=image.png, bytes=byte[3]}", pick(a, RESULT_OK, data).toString());
    var r = Reply.call(a, "pickImage");
    // r waits from the earlier pickImage call. After the new pick is cancelled, both r and the
    // cancelled call end with null.
    assertEquals("success: null success: null", pick(a, RESULT_CANCELED, null) + " " + r);
    // 8388609 is 8 × 1024 × 1024 + 1, one byte past the 8 MB limit, so the same pick is now
    // refused with TOO_LARGE.
    Files.write(img.toPath(), new byte[8388609]);
    assertEquals("error TOO_LARGE: 图片超过 8MB 限制", pick(a, RESULT_OK, data).toString());
  }

  @Test
  public void pendingSession() {
    // The launch extra carries spaces; the expected session id is the trimmed s1.
    var c = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("sessionId", " s1 ")).setup();
    var a = c.get();
    assertEquals("success: s1", call(a, "getPendingSession"));
    // A blank sessionId is expected to be ignored: toDart below shows openSession only for s1 and
    // s2.
    c.newIntent(new Intent().putExtra("sessionId", "  "));
    c.newIntent(new Intent().putExtra("sessionId", "s2"));
    assertEquals("openSession:s1,openSession:s2", toDart(a));
    // consumePendingSessionId hands back s2 and clears it, so getPendingSession then answers null.
    assertEquals("success: s2", call(a, "consumePendingSessionId"));
    assertEquals("success: null", call(a, "getPendingSession"));
  }

  @Test
  public void downloads() throws Exception {
    // The fake MediaStore is installed before the activity starts so that its inserts land in
    // host.rows, with ids counting from 1.
    var host = MediaStoreHost.install();
    var a = start();
    // The folder part ../x/ is dropped and both ':' and '?' become '_', so ../x/a:b?.txt is saved
    // as a_b_.txt.
    var r = Reply.call(a, "downloadFile", "filename", "../x/a:b?.txt", "imageBytes", new byte[] {1, 2, 3});
    assertEquals("success: Download/LorviVan/a_b_.txt", await(r));
    // The row is expected under Download/LorviVan with IS_PENDING back at 0 once the bytes are
    // written.
    assertEquals("Download/LorviVan 0", host.rows.get(1L).get(RELATIVE_PATH) + " " + host.rows.get(1L).get(IS_PENDING));
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(host.file(1L).toPath()));
    // Backslash folders are cut as well: C:\d\b.bin is saved as b.bin.
    assertEquals("success: Download/LorviVan/b.bin", call(a, "saveToDownloads", "name", "C:\\d\\b.bin", "bytes", new byte[] {4}));
    assertEquals("error EMPTY_BYTES: Empty file content", call(a, "saveToDownloads", "name", "a", "bytes", new byte[0]));
    // From here on insert returns null, which downloadFile reports as DOWNLOAD_ERR.
    host.refuseInserts = true;
    r = Reply.call(a, "downloadFile", "filename", "a", "imageBytes", new byte[] {1});
    assertEquals("error DOWNLOAD_ERR: MediaStore 无法创建下载项", await(r));
  }

  @Test
  public void installApk() throws Exception {
    var a = start();
    // The space in the name must appear as %20 in the content URI built under the cache root.
    var apk = new File(a.getCacheDir(), "app v2.apk");
    apk.createNewFile();
    assertEquals("success: null", call(a, "installApk", "path", apk.getPath()));
    var view = shadowOf(a).getNextStartedActivity();
    assertEquals("content://com.lorvivan.app.fileprovider/cache/app%20v2.apk application/vnd.android.package-archive " + ACTION_VIEW,
        view.getDataString() + " " + view.getType() + " " + view.getAction());
    // The viewer starts in a new task and gets read access to the content URI.
    assertEquals(FLAG_ACTIVITY_NEW_TASK | FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
    assertEquals("error INSTALL_ERR: APK 文件不存在", call(a, "installApk", "path", apk.getPath() + "x"));
    // ../../x.apk resolves outside the cache folder, so the URI lookup fails and the error text is
    // passed on after INSTALL_ERR.
    var outside = new File(a.getCacheDir(), "../../x.apk");
    outside.createNewFile();
    assertTrue(call(a, "installApk", "path", outside.getPath()).startsWith("error INSTALL_ERR: Failed to find"));
  }

  @Test
  public void networkTransport() {
    var c = Robolectric.buildActivity(MainActivity.class).setup();
    var a = c.get();
    assertEquals("success: wifi", net(a, TRANSPORT_WIFI));
    // Ethernet counts as wifi. The event list below shows wifi only once across the wifi and
    // ethernet steps.
    assertEquals("success: wifi", net(a, TRANSPORT_ETHERNET));
    assertEquals("success: cellular", net(a, TRANSPORT_CELLULAR));
    assertEquals("success: other", net(a, TRANSPORT_VPN));
    assertEquals("onNetworkTypeChanged:wifi,onNetworkTypeChanged:cellular,onNetworkTypeChanged:other", toDart(a));
    var cm = shadowOf(a.getSystemService(ConnectivityManager.class));
    // With no active network info the transport is expected to be none.
    cm.setActiveNetworkInfo(null);
    assertEquals("success: none", call(a, "getNetworkTransport"));
    // Destroying the activity must unregister its network callback.
    c.destroy();
    assertTrue(cm.getNetworkCallbacks().isEmpty());
  }

  @Test
  public void smallCalls() {
    var a = start();
    assertEquals("success: " + a.getCacheDir().getAbsolutePath(), call(a, "getCacheDir"));
    assertEquals("success: false", call(a, "isHeadsetAudioConnected"));
    // Adding a wired headset as an output device turns isHeadsetAudioConnected true.
    var headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
    shadowOf(a.getSystemService(AudioManager.class)).addOutputDevice(headset, false);
    assertEquals("success: true", call(a, "isHeadsetAudioConnected"));
    assertEquals("success: true", call(a, "openTtsSettings"));
    assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
  }
}
