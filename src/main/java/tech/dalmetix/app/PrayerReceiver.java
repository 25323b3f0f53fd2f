/*
 * Handles the single alarm armed by PrayerScheduler.schedule. It drops repeats and stale firings,
 * then posts a reminder or starts AdhanService, and the finally block always arms the next alarm.
 */
package tech.dalmetix.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

public final class PrayerReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    long at = intent.getLongExtra("at", 0);
    // Same "prayer:millis" form that schedule compares with last_alarm, so a repeated delivery is
    // ignored and the fired time is skipped when choosing the next.
    String key = intent.getStringExtra("key") + ":" + at;
    try {
      JSONObject alerts = new JSONObject(PrayerScheduler.prefs(context).getString("alerts","{}"));
      if (!alerts.optBoolean("enabled") || !PrayerScheduler.notificationsAllowed(context) || key.equals(PrayerScheduler.prefs(context).getString("last_alarm", ""))) return;
      // Stored before the staleness check, so a late alarm still counts as handled.
      PrayerScheduler.prefs(context).edit().putString("last_alarm", key).apply();
      // 600000 ms is ten minutes; an alarm delivered further from its time, early or late, is
      // dropped silently.
      if (Math.abs(System.currentTimeMillis() - at) > 600000) return;
      int lead = intent.getIntExtra("lead", 0);
      String name = intent.getStringExtra("name");
      if (lead > 0) { context.getSystemService(NotificationManager.class).notify(7101, PrayerScheduler.notification(context, "اقترب وقت صلاة " + name, "باقي " + lead + " دقائق حسب موقعك المحدد.", false)); return; }
      Intent voice = new Intent(context, AdhanService.class).putExtra("name", name);
      // If the system refuses a foreground-service start, a plain notification replaces the audio.
      try { context.startForegroundService(voice); }
      catch (RuntimeException blocked) { context.getSystemService(NotificationManager.class).notify(7102, PrayerScheduler.notification(context, "حان وقت صلاة " + name, "افتح التطبيق للاستماع إلى الأذان.", false)); }
    } catch (Exception error) { Log.e("dalmeTix", "Prayer alarm", error); }
    finally { PrayerScheduler.schedule(context); }
  }
}
