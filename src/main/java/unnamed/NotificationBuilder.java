/*
 * Gathers notification parts that callers set one at a time, then turns them into a platform
 * Notification in build(), which copies the flags gathered through addFlag onto the result.
 */
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Collects a notification's parts in fields; icon, flags and defaults are set on notification
 * directly, and build() returns a Notification carrying all of them.
 */
public final class NotificationBuilder {
    /**
     * Text length cap, 5 * 1024 = 5120 characters; limitCharSequenceLength cuts longer text to
     * this.
     */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private final Context context;
    private final String channelId;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    public String category;
    public boolean silent;
    private CharSequence bigText;

    public NotificationBuilder(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    /** A big-text style: its payload is the text. */
    public void setStyle(TaggedRecord style) {
        // A payload that isn't a CharSequence throws ClassCastException here; a null payload
        // leaves bigText null, so build adds no style.
        bigText = (CharSequence) style.payload;
    }

    public void addFlag(int flag) {
        // Bits only accumulate through OR; nothing here clears one.
        notification.flags |= flag;
    }

    public Notification build() {
        Notification.Builder b = new Notification.Builder(context, channelId)
                .setSmallIcon(notification.icon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent)
                .setPriority(priority)
                .setCategory(category)
                .setDefaults(notification.defaults)
                .setSilent(silent);
        // Applied only after setStyle stored a non-null text.
        if (bigText != null) b.setStyle(new Notification.BigTextStyle().bigText(bigText));
        Notification n = b.build();
        // ORed in after build so the flags the builder set itself are kept alongside those added
        // through addFlag.
        n.flags |= notification.flags;
        return n;
    }

    public static CharSequence limitCharSequenceLength(CharSequence cs) {
        // Null passes through unchanged; a 6000-character text comes back as its first 5120
        // characters.
        if (cs == null || cs.length() <= MAX_CHARSEQUENCE_LENGTH) return cs;
        return cs.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
    }
}
