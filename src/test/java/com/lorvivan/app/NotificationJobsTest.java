/*
 * Checks MainActivity's notification channels and calls, and TaskWatchService's foreground
 * notification, under Robolectric by reading what the shadow NotificationManager holds. show turns
 * a notification into channel|title|text, so one string compares all three. startWatch asks the
 * activity to start the service, then builds a service from that same started intent and runs one
 * start command, so the service's own notification can be examined.
 */
package com.lorvivan.app;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.app.Notification.*;
import static android.app.NotificationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
  /**
   * Taken from the application, so it sees notifications posted by both the activity and the
   * service.
   */
  final NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

  static String show(Notification n) {
    return n.getChannelId() + "|" + n.extras.getCharSequence(EXTRA_TITLE) + "|" + n.extras.getCharSequence(EXTRA_TEXT);
  }

  @Test
  public void showNotificationPostsAndItsTapOpensTheSession() {
    // Granted before the activity starts, so showNotification is allowed to post.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS);
    var c = Robolectric.buildActivity(MainActivity.class).setup();
    var a = c.get();
    assertEquals("success: true", Reply.call(a, "showNotification", "body", "done", "sessionId", "s1").toString());
    var n = shadowOf(nm).getAllNotifications().get(0);
    // No title was passed, so LorviVan is expected as the title on the tasks channel.
    assertEquals("lorvivan_tasks|LorviVan|done", show(n));
    assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
    assertEquals(FLAG_AUTO_CANCEL, n.flags & FLAG_AUTO_CANCEL);
    // Delivering the notification's saved tap intent as a new intent makes s1 the pending session.
    c.newIntent(shadowOf(n.contentIntent).getSavedIntent());
    assertEquals("success: s1", Reply.call(a, "getPendingSession").toString());
  }

  @Test
  public void channelsAskToNotifyAndImportantAlerts() {
    var a = Robolectric.setupActivity(MainActivity.class);
    // Both channels are expected to exist as soon as the activity is set up.
    assertEquals(IMPORTANCE_DEFAULT, nm.getNotificationChannel("lorvivan_tasks").getImportance());
    var important = nm.getNotificationChannel("lorvivan_important");
    assertEquals(IMPORTANCE_HIGH, important.getImportance());
    assertArrayEquals(new long[]{0, 220, 120, 260}, important.getVibrationPattern());
    assertEquals(POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    // Without the permission, showNotification still answers true but posts nothing.
    assertEquals("success: true", Reply.call(a, "showNotification", "body", "b").toString());
    assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    shadowOf(a.getApplication()).grantPermissions(POST_NOTIFICATIONS);
    Reply.call(a, "showNotification", "title", "T", "body", "b", "important", true);
    var n = shadowOf(nm).getAllNotifications().get(0);
    assertEquals("lorvivan_important|T|b", show(n));
    // The String category in the middle turns both sides into string concatenation, so priority,
    // category and defaults must all match at once.
    assertEquals(PRIORITY_HIGH + CATEGORY_ALARM + DEFAULT_ALL, n.priority + n.category + n.defaults);
  }

  ServiceController<TaskWatchService> startWatch(MainActivity a, Object... args) {
    assertEquals("success: true", Reply.call(a, "startWatchService", args).toString());
    var started = shadowOf(a.getApplication()).getNextStartedService();
    // Runs onStartCommand with flags 0 and start id 1 on a service built from the intent the
    // activity started.
    return Robolectric.buildService(TaskWatchService.class, started).create().startCommand(0, 1);
  }

  @Test
  public void watchServiceRunsInForegroundUntilStopped() {
    var a = Robolectric.setupActivity(MainActivity.class);
    var c = startWatch(a, "title", "T", "body", "B", "sessionId", "s2");
    var s = shadowOf(c.get());
    assertNotNull(nm.getNotificationChannel("lorvivan_watch"));
    var n = s.getLastForegroundNotification();
    assertEquals("lorvivan_watch|T|B", show(n));
    int flags = FLAG_ONGOING_EVENT | FLAG_ONLY_ALERT_ONCE;
    assertEquals(flags, n.flags & flags);
    assertEquals("s2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("sessionId"));
    assertEquals("success: true", Reply.call(a, "stopWatchService").toString());
    // stopWatchService is expected to stop the service by its component.
    assertEquals(".TaskWatchService", shadowOf(a.getApplication()).getNextStoppedService().getComponent().getShortClassName());
    // Delivering ACTION_STOP as start id 2 must take the service out of the foreground and make it
    // stop itself.
    c.withIntent(new Intent(TaskWatchService.ACTION_STOP)).startCommand(0, 2);
    assertTrue(s.isForegroundStopped() && s.isStoppedBySelf());
    // A blank title and no body fall back to the default watch title and text.
    n = shadowOf(startWatch(a, "title", " ").get()).getLastForegroundNotification();
    assertEquals("lorvivan_watch|LorviVan 正在守候重要任务|完成后将第一时间强提醒，点击返回查看进度", show(n));
  }
}
