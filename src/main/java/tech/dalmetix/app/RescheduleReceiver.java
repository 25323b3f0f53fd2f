/*
 * Rebuilds the prayer alarms through PrayerScheduler.schedule after boot, an app update, clock or
 * time-zone changes, or a change in exact-alarm permission. Other actions and a null intent are
 * ignored.
 */
package tech.dalmetix.app;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public final class RescheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && Arrays.asList(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)
                .contains(intent.getAction()))
            PrayerScheduler.schedule(context);
    }
}
