package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.lorvivan.app.TaskWatchService;

public final class ForegroundServices {
    /** Starts the service in the foreground with the type its manifest entry declares. */
    public static void startForegroundCompat(Service service, Notification notification) {
        service.startForeground(TaskWatchService.NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
