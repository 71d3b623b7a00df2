/*
 * Runs as a foreground service with an ongoing notification that reopens Main. While it runs it
 * holds a wake lock and a Wi-Fi lock, and it releases both in onDestroy. The static on helper
 * starts or stops the service from any context. Every step swallows its own failures, so callers
 * get no signal if the service, its notification or a lock could not be set up.
 */
package com.norviro.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class Keep extends Service {
    WifiManager.WifiLock wf;
    PowerManager.WakeLock wl;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * When enable is false the service is stopped. On API 26 and above, starting uses
     * startForegroundService, which requires onStartCommand to call startForeground promptly.
     */
    static void on(Context context, boolean enable) {
        Intent intent = new Intent(context, Keep.class);
        try {
            if (!enable) {
                context.stopService(intent);
            } else if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("live", "الترجمة المباشرة", NotificationManager.IMPORTANCE_LOW));
                builder = new Notification.Builder(this, "live");
            } else {
                builder = new Notification.Builder(this);
            }
            PendingIntent activity = PendingIntent.getActivity(this, 0, new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification notification = builder.setContentTitle("لُغتنا لايف شغّال").setContentText("الترجمة تكمل حتى لو قفلت الشاشة").setSmallIcon(getApplicationInfo().icon).setContentIntent(activity).setOngoing(true).build();
            // From API 29 the three-argument startForeground also declares a foreground service
            // type; older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(7, notification);
            }
            // The null checks stop repeated start commands from creating a second lock; a wake lock
            // whose six-hour timeout has run out is made and acquired anew. With reference counting
            // off, a single release frees the lock however many times it was acquired.
            if (this.wl == null || !this.wl.isHeld()) {
                this.wl = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "norviro:live");
                this.wl.setReferenceCounted(false);
                // The timeout is 21,600,000 ms, or six hours. After that the system releases the
                // wake lock even if onDestroy has not run.
                this.wl.acquire(21600000L);
            }
            if (this.wf == null) {
                // The lock mode depends on the API level. This lock has no timeout, so it stays
                // held until onDestroy releases it.
                this.wf = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                        Build.VERSION.SDK_INT >= 29 ? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF, "norviro:live");
                this.wf.setReferenceCounted(false);
                this.wf.acquire();
            }
        } catch (Throwable ignored) {
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        try {
            // isHeld skips the release call when the lock is not held, for example when the wake
            // lock's six-hour timeout has already expired.
            if (this.wl != null && this.wl.isHeld()) {
                this.wl.release();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (this.wf != null && this.wf.isHeld()) {
                this.wf.release();
            }
        } catch (Throwable ignored) {
        }
        super.onDestroy();
    }
}
