package com.lorvivan.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;

import unnamed.CallDispatcher;
import unnamed.CallResult;
import unnamed.FlutterActivity;
import unnamed.FlutterEngine;
import unnamed.GeneratedPluginRegistrant;
import unnamed.KeyValue;
import unnamed.KeyValueMaps;
import unnamed.Logger;
import unnamed.MethodChannel;
import unnamed.NetworkCallback;
import unnamed.PackageFlags;
import unnamed.PermissionHelper;
import unnamed.SpeechAudioManager;
import unnamed.StringUtils;
import unnamed.Strings;

public final class MainActivity extends FlutterActivity {
  private static final String CH = "com.lorvivan.app/device_info";
  private static final String CHANNEL_NORMAL = "lorvivan_tasks";
  private static final String CHANNEL_IMPORTANT = "lorvivan_important";

  public CallResult pendingFilePick;
  public CallResult pendingPermission;
  public MethodChannel methodChannel;
  public String pendingSessionId;
  public NetworkCallback networkCallback;

  public final int FILE_REQ = 4102;
  public final int NOTIF_REQ = 4103;
  public final int PERM_REQ = 4104;

  public String currentNetworkType = "";

  // 语音合成管理器按需懒加载。
  public final Lazy<SpeechAudioManager> viewModelLazy = LazyKt.lazy(() -> new SpeechAudioManager(this));

  // 下载落盘等 IO 在单线程后台执行，避免阻塞主线程。
  public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

  public final SpeechAudioManager getViewModel() {
    return viewModelLazy.getValue();
  }

  @Override
  public final void configureFlutterEngine(FlutterEngine flutterEngine) {
    if (!delegate.isFlutterEngineFromHost) {
      GeneratedPluginRegistrant.registerWith(flutterEngine);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = getSystemService(NotificationManager.class);
      NotificationChannel normal = new NotificationChannel(
          CHANNEL_NORMAL, "任务状态通知", NotificationManager.IMPORTANCE_DEFAULT);
      NotificationChannel important = new NotificationChannel(
          CHANNEL_IMPORTANT, "重要会话结束强提醒", NotificationManager.IMPORTANCE_HIGH);
      important.enableVibration(true);
      important.setVibrationPattern(new long[]{0, 220, 120, 260});
      important.setDescription("标记为重要关注的智能体会话完成时横幅弹窗并提示音震动");
      if (nm != null) {
        nm.createNotificationChannel(normal);
        nm.createNotificationChannel(important);
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (PermissionHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS)
              != PackageManager.PERMISSION_GRANTED) {
        PermissionHelper.requestPermissions(this,
            new String[]{Manifest.permission.POST_NOTIFICATIONS},
            NOTIF_REQ);
      }
    }

    methodChannel = new MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CH);

    if (networkCallback == null) {
      try {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null) {
          currentNetworkType = getNetworkType();
          NetworkCallback callback = new NetworkCallback(this);
          cm.registerDefaultNetworkCallback(callback);
          networkCallback = callback;
        }
      } catch (Exception ignored) {
      }
    }

    methodChannel.setMethodCallHandler((call, result) -> {
      switch ((String) call.target) {
        case "checkPermission": {
          String perm = (String) call.argument("permission");
          if (perm == null || perm.isEmpty()) {
            result.success(false);
            return;
          }
          boolean ok = PermissionHelper.checkPermission(this, perm)
              == PackageManager.PERMISSION_GRANTED;
          result.success(ok);
          return;
        }
        case "requestPermission": {
          String perm = (String) call.argument("permission");
          if (perm == null || perm.isEmpty()) {
            result.success(false);
            return;
          }
          if (PermissionHelper.checkPermission(this, perm)
                  == PackageManager.PERMISSION_GRANTED) {
            result.success(true);
            return;
          }
          if (pendingPermission != null) pendingPermission.success(false);
          pendingPermission = result;
          PermissionHelper.requestPermissions(this, new String[]{perm}, PERM_REQ);
          return;
        }
        case "pickImage": {
          if (pendingFilePick != null) pendingFilePick.success(null);
          pendingFilePick = result;
          Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          intent.setType("image/*");
          startActivityForResult(intent, FILE_REQ);
          return;
        }
        case "getPendingSession": {
          String s = pendingSessionId;
          pendingSessionId = null;
          result.success(s);
          return;
        }
        case "downloadFile": {
          final String filename = (String) call.argument("filename");
          final byte[] fileBytes = (byte[]) call.argument("imageBytes");
          if (filename == null || fileBytes == null || fileBytes.length == 0) {
            result.error("BAD_ARG", "filename or fileBytes missing", null);
            return;
          }
          final String localMime = (String) call.argument("localMime");
          backgroundExecutor.execute(() -> {
            try {
              String savedPath = saveDownload(
                  filename,
                  localMime != null ? localMime : "application/octet-stream",
                  fileBytes);
              runOnUiThread(() -> {
                if (!isFinishing() && !isDestroyed()) result.success(savedPath);
              });
            } catch (Exception e) {
              runOnUiThread(() -> result.error("DOWNLOAD_ERR", e.getMessage(), null));
            }
          });
          return;
        }
        case "installApk": {
          String path = (String) call.argument("path");
          if (path == null || path.isEmpty()) {
            result.error("BAD_ARG", "path is missing", null);
            return;
          }
          try {
            installApk(path);
            result.success(null);
          } catch (Exception e) {
            result.error("INSTALL_ERR", e.getMessage(), null);
          }
          return;
        }
        case "getAppVersion": {
          result.success(getAppVersion());
          return;
        }
        default:
          new CallDispatcher(0, this).onMethodCall(call, result);
      }
    });
  }

  // 系统 ACTION_VIEW 唤起更新包的安装页。传入本地文件路径，用 FileProvider 转为 content:// 授权给系统安装器读取。
  public final void installApk(String path) {
    File file = new File(path);
    if (file.exists()) {
      FileProvider.SimplePathStrategy strategy = FileProvider.getPathStrategy(0, this, getApplicationContext().getPackageName() + ".fileprovider");
      String canonicalPath;
      try {
        canonicalPath = file.getCanonicalPath();
      } catch (IOException e) {
        Logger.pathError("Failed to resolve canonical path for ", file);
        return;
      }
      // 在已配置的根目录中找出包含该文件的最长根路径。
      Map.Entry<String, File> bestRoot = null;
      for (Map.Entry<String, File> root : strategy.roots.entrySet()) {
        String rootPath = root.getValue().getPath();
        String normalizedFile = FileProvider.removeTrailingSlash(canonicalPath);
        String normalizedRoot = FileProvider.removeTrailingSlash(rootPath);
        if (!normalizedFile.equals(normalizedRoot) && !normalizedFile.startsWith(normalizedRoot.concat("/"))
            || bestRoot != null && rootPath.length() <= bestRoot.getValue().getPath().length()) {
          continue;
        }
        bestRoot = root;
      }
      if (bestRoot != null) {
        String rootPath = bestRoot.getValue().getPath();
        String relative = rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length())
            : canonicalPath.substring(rootPath.length() + 1);
        String encodedPath = Uri.encode(bestRoot.getKey()) + "/" + Uri.encode(relative, "/");
        Uri uri = new Uri.Builder().scheme("content").authority(strategy.authority).encodedPath(encodedPath).build();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        return;
      }
      Logger.error(Strings.concat("Failed to find configured root that contains ", canonicalPath));
      return;
    }
    Logger.toast("APK 文件不存在");
  }

  public final void handleIntent(Intent intent) {
    String sessionId = null;
    if (intent != null) {
      String extra = intent.getStringExtra("sessionId");
      if (extra != null) {
        sessionId = StringUtils.trim(extra).toString();
      }
    }
    if (sessionId == null || sessionId.length() == 0) return;
    pendingSessionId = sessionId;
    intent.removeExtra("sessionId");
    if (methodChannel != null) {
      methodChannel.invokeMethod("openSession", sessionId, null);
    }
  }

  public final void refreshNetworkType() {
    String type = getNetworkType();
    if (type.equals(currentNetworkType)) return;
    currentNetworkType = type;
    runOnUiThread(() -> {
      if (methodChannel != null) {
        methodChannel.invokeMethod("onNetworkTypeChanged", type, null);
      }
    });
  }

  public final String getNetworkType() {
    try {
      ConnectivityManager cm = getSystemService(ConnectivityManager.class);
      if (cm == null) return "unknown";
      Network network = cm.getActiveNetwork();
      NetworkCapabilities nc = cm.getNetworkCapabilities(network);
      if (nc == null) return "none";
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "wifi";
      if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
      return "other";
    } catch (Exception e) {
      return "unknown";
    }
  }

  public final String getAppVersion() {
    try {
      PackageInfo info;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        info = getPackageManager().getPackageInfo(
            getPackageName(), PackageFlags.defaultFlags());
      } else {
        info = getPackageManager().getPackageInfo(getPackageName(), 0);
      }
      String name = info.versionName != null ? info.versionName : "";
      int plus = name.indexOf('+');
      return StringUtils.trim(plus != -1 ? name.substring(0, plus) : name).toString();
    } catch (Exception e) {
      return "";
    }
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != FILE_REQ) return;
    CallResult result = pendingFilePick;
    if (result == null) return;
    pendingFilePick = null;
    if (resultCode != Activity.RESULT_OK || (data != null ? data.getData() : null) == null) {
      result.success(null);
      return;
    }
    Uri uri = data.getData();
    try {
      byte[] bytes = null;
      try (InputStream in = getContentResolver().openInputStream(uri)) {
        if (in != null) {
          ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192, in.available()));
          byte[] chunk = new byte[8192];
          for (int read = in.read(chunk); read >= 0; read = in.read(chunk)) {
            buffer.write(chunk, 0, read);
          }
          bytes = buffer.toByteArray();
        }
      }
      if (bytes == null || bytes.length == 0) {
        result.success(null);
        return;
      }
      if (bytes.length > 8388608) {
        result.error("TOO_LARGE", "图片超过 8MB 限制", null);
        return;
      }
      String name = "image.png";
      // 取不到显示名时沿用默认文件名。
      try {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
          String displayName;
          try {
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
            displayName = columnIndex >= 0 && cursor.moveToFirst()
                ? cursor.getString(columnIndex) : "image.png";
          } finally {
            cursor.close();
          }
          if (displayName != null) {
            name = displayName;
          }
        }
      } catch (Exception ignored) {
      }
      result.success(KeyValueMaps.mapOf(new KeyValue[]{new KeyValue("name", name), new KeyValue("bytes", bytes)}));
    } catch (Exception e) {
      result.error("READ_ERR", e.getMessage(), null);
    }
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handleIntent(getIntent());
  }

  @Override
  public final void onDestroy() {
    NetworkCallback callback = networkCallback;
    if (callback != null) {
      networkCallback = null;
      try {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null) {
          cm.unregisterNetworkCallback(callback);
        }
      } catch (Exception ignored) {
      }
    }
    backgroundExecutor.shutdownNow();
    SpeechAudioManager speech = getViewModel();
    speech.release();
    try {
      TextToSpeech tts = speech.tts;
      if (tts != null) {
        tts.stop();
      }
      TextToSpeech current = speech.tts;
      if (current != null) {
        current.shutdown();
      }
    } catch (Exception ignored) {
    }
    speech.tts = null;
    speech.ttsReady = false;
    speech.ttsInitializing = false;
    super.onDestroy();
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (requestCode == PERM_REQ) {
      CallResult result = pendingPermission;
      pendingPermission = null;
      boolean granted = grantResults.length != 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (result != null) {
        result.success(granted);
      }
    }
  }

  // 把下载项写入公共 Download/LorviVan（Android 10+ 走 MediaStore，更早版本直接写公共目录）。
  // filename 先剥离路径分隔符与非法字符防穿越；localMime 为空兜底 application/octet-stream。
  // 返回相对路径 Download/LorviVan/<name>。
  public final String saveDownload(String filename, String localMime, byte[] fileBytes)
      throws java.io.IOException {
    String safe = filename;
    int slash = safe.lastIndexOf('/');
    if (slash != -1) safe = safe.substring(slash + 1);
    int backslash = safe.lastIndexOf('\\');
    if (backslash != -1) safe = safe.substring(backslash + 1);
    safe = StringUtils.trim(Pattern.compile("[<>:\"/\\\\|?*\\u0000-\\u001F]").matcher(safe)
        .replaceAll("_")).toString();
    if (safe.isEmpty()) safe = "artifact_" + System.currentTimeMillis() + ".bin";
    String mime = StringUtils.trim(localMime).toString();
    if (mime.isEmpty()) mime = "application/octet-stream";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DISPLAY_NAME, safe);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/LorviVan");
      values.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null) {
        Logger.toast("MediaStore 无法创建下载项");
        return null;
      }
      try {
        try (OutputStream os = getContentResolver().openOutputStream(uri)) {
          if (os == null) throw new IllegalStateException("无法打开输出流");
          os.write(fileBytes);
          os.flush();
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(uri, values, null, null);
        // MediaStore renames a taken name.
        try (Cursor c = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
          if (c != null && c.moveToFirst()) safe = c.getString(0);
        }
        return "Download/LorviVan/" + safe;
      } catch (Exception e) {
        getContentResolver().delete(uri, null, null);
        throw e;
      }
    }
    java.io.File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    if (dir == null) {
      dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
      if (dir == null) dir = getFilesDir();
    }
    java.io.File subDir = new java.io.File(dir, "LorviVan");
    if (!subDir.exists()) subDir.mkdirs();
    java.io.File outFile = new java.io.File(subDir, safe);
    try (java.io.FileOutputStream fos = new java.io.FileOutputStream(outFile)) {
      fos.write(fileBytes);
    }
    return "Download/LorviVan/" + safe;
  }
}
