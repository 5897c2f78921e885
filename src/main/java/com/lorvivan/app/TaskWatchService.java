/*
 * Keeps one ongoing notification posted while a foreground service runs. onCreate registers the
 * "lorvivan_watch" channel before onStartCommand builds a notification on it. Each start rebuilds
 * and reposts the notification from the intent extras, and a stop intent tears it down. The
 * "sessionId" extra is copied into the launch intent, where MainActivity.handleIntent reads it
 * when the notification is tapped.
 */
package com.lorvivan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.Objects;

import unnamed.ForegroundServices;
import unnamed.NotificationBuilder;
import unnamed.StringUtils;

/**
 * 重要关注会话的后台守候前台服务：承载一条低优先级的常驻通知，点击返回应用；
 * 收到 STOP_WATCH 动作时自行停止。
 */
public final class TaskWatchService extends Service {

  public static final int NOTIF_ID = 7891;
  public static final String ACTION_STOP = "com.lorvivan.app.STOP_WATCH";

  @Override
  public final IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public final void onCreate() {
    super.onCreate();
    ensureChannel();
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    // A stop intent removes the notification and ends the service; START_NOT_STICKY means the
    // system will not recreate the service after killing it.
    if (Objects.equals(intent != null ? intent.getAction() : null, ACTION_STOP)) {
      stopForeground(Service.STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    String title = intent != null ? intent.getStringExtra("title") : null;
    // A null title, or a blank one, falls back to the default text.
    if (title == null || StringUtils.isBlank(title)) {
      title = "LorviVan 正在守候重要任务";
    }
    String body = intent != null ? intent.getStringExtra("body") : null;
    if (body == null || StringUtils.isBlank(body)) {
      body = "完成后将第一时间强提醒，点击返回查看进度";
    }
    String sessionId = intent != null ? intent.getStringExtra("sessionId") : null;

    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    PendingIntent open = null;
    if (launch != null) {
      // With these flags, an existing MainActivity on top receives the intent through onNewIntent
      // instead of a new instance being created.
      launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      if (sessionId != null && !StringUtils.isBlank(sessionId)) {
        launch.putExtra("sessionId", sessionId);
      }
      // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each start
      // replaces its extras and a tap opens the latest sessionId.
      open = PendingIntent.getActivity(this, NOTIF_ID, launch,
          PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    NotificationBuilder nb = new NotificationBuilder(this, "lorvivan_watch");
    nb.notification.icon = R.mipmap.ic_launcher;
    nb.contentTitle = NotificationBuilder.limitCharSequenceLength(title);
    nb.contentText = NotificationBuilder.limitCharSequenceLength(body);
    nb.addFlag(Notification.FLAG_ONGOING_EVENT);
    nb.addFlag(Notification.FLAG_ONLY_ALERT_ONCE);
    nb.silent = true;
    if (open != null) nb.contentIntent = open;
    Notification notification = nb.build();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ForegroundServices.startForegroundCompat(this, notification);
    } else {
      startForeground(NOTIF_ID, notification);
    }
    return START_NOT_STICKY;
  }

  @Override
  public final void onDestroy() {
    stopForeground(Service.STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  private void ensureChannel() {
    // Notification channels exist only from API 26, so older releases skip creating one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    NotificationChannel c = new NotificationChannel("lorvivan_watch", "重要任务后台守候",
        NotificationManager.IMPORTANCE_LOW);
    c.setShowBadge(false);
    c.setDescription("仅在您标记为重要关注的会话运行且切至后台时常驻，任务结束自动关闭");
    if (nm != null) nm.createNotificationChannel(c);
  }
}
