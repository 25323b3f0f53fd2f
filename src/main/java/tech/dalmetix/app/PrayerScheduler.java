/*
 * Holds the prayer-alarm logic shared by PrayerReceiver, AdhanService and the app. sync checks and
 * stores location and alert settings, schedule works out the next prayer or reminder with the
 * Adhan library and arms one alarm for PrayerReceiver, and notification builds every notification
 * they post. State lives in private preferences: "location" and "alerts" JSON, "last_alarm"
 * written by the receiver and "next_alarm" written by schedule. Only one alarm is ever pending,
 * because every PrayerReceiver PendingIntent shares one request code.
 */
package tech.dalmetix.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerAdjustments;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrayerScheduler {
  static final String PREFS = "dalmetix_native";
  static final String CHANNEL = "dalmetix_prayers_v1";
  static final String AUDIO_CHANNEL = "dalmetix_adhan_v1";
  static final int ALARM_ID = 7100;
  /**
   * KEYS and NAMES are parallel and follow the order of the Date array from times. schedule passes
   * the key and the name from the same index.
   */
  static final String[] KEYS = {"fajr","dhuhr","asr","maghrib","isha"};
  static final String[] NAMES = {"الفجر","الظهر","العصر","المغرب","العشاء"};
  static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
  /**
   * Runs on every notification. Creating a channel whose ID already exists keeps the user's
   * settings for it. The audio channel is silent so its sound does not overlap the MediaPlayer.
   */
  static void channels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    NotificationChannel reminders = new NotificationChannel(CHANNEL, "تذكيرات الصلاة", NotificationManager.IMPORTANCE_HIGH);
    reminders.setDescription("تذكيرات الصلاة حسب اختياراتك");
    manager.createNotificationChannel(reminders);
    NotificationChannel audio = new NotificationChannel(AUDIO_CHANNEL, "الأذان", NotificationManager.IMPORTANCE_HIGH);
    audio.setSound(null, null); audio.enableVibration(false);
    audio.setDescription("الأذان مع زر إيقاف الصوت");
    manager.createNotificationChannel(audio);
  }
  static boolean notificationsAllowed(Context context) {
    // Below API 33 there is no runtime permission to check. The app-wide switch in system settings
    // is always checked.
    return (Build.VERSION.SDK_INT < 33 || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
  }
  /**
   * Below API 31 exact alarms need no grant. Otherwise the user's special access decides, and
   * schedule falls back to an inexact alarm.
   */
  static boolean exactAllowed(Context context) { return Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager.class).canScheduleExactAlarms(); }
  /**
   * Gives three states: "granted" when allowed now, "denied" when not allowed and the
   * notification_requested preference is true, else "default".
   */
  static String permission(Context context) { return notificationsAllowed(context) ? "granted" : prefs(context).getBoolean("notification_requested", false) ? "denied" : "default"; }
  static JSONObject status(Context context) {
    JSONObject data = new JSONObject();
    // A missing next_alarm reads as 0, so "scheduled" is false. A JSONException leaves the fields
    // already put and returns them.
    try { data.put("permission", permission(context)); data.put("exact", exactAllowed(context)); data.put("next", prefs(context).getLong("next_alarm", 0)); data.put("scheduled", prefs(context).getLong("next_alarm", 0) > System.currentTimeMillis()); data.put("startupSound", prefs(context).getBoolean("startup_sound", true)); } catch (JSONException ignored) {}
    return data;
  }
  /**
   * Every field is checked before anything is written, so bad input throws and leaves the stored
   * settings and the armed alarm unchanged.
   */
  static void sync(Context context, JSONObject data) throws JSONException {
    JSONObject location = data.getJSONObject("location"); JSONObject alerts = data.getJSONObject("alerts");
    double latitude = location.getDouble("latitude");
    double longitude = location.getDouble("longitude");
    if (!Double.isFinite(latitude) || Math.abs(latitude) > 90
        || !Double.isFinite(longitude) || Math.abs(longitude) > 180) {
      throw new JSONException("Invalid coordinates");
    }
    // Called only for their exceptions. A bad timezone throws DateTimeException and a bad method
    // throws IllegalArgumentException, not JSONException.
    ZoneId.of(location.getString("timezone")); method(location.getString("method"));
    String madhab = location.getString("madhab");
    if (!madhab.equals("Shafi") && !madhab.equals("Hanafi")) throw new JSONException("Invalid madhab");
    int lead = alerts.getInt("lead");
    // Minutes before the prayer for the reminder. 0 means the adhan alone.
    if (lead != 0 && lead != 5 && lead != 10 && lead != 15) throw new JSONException("Invalid lead");
    double volume = alerts.getDouble("volume");
    if (!Double.isFinite(volume) || volume < 0 || volume > 1) throw new JSONException("Invalid volume");
    JSONArray selected = alerts.getJSONArray("prayers");
    for (int index = 0; index < selected.length(); index = index + 1)
      if (!Arrays.asList(KEYS).contains(selected.getString(index))) throw new JSONException("Invalid prayer");
    // Throws IllegalArgumentException for a voice without a resource.
    audioResource(alerts.getString("voice"));
    boolean enabled = alerts.getBoolean("enabled");
    prefs(context).edit().putString("location", location.toString()).putString("alerts", alerts.toString()).apply();
    // Turning alerts off also stops any adhan now playing. schedule then cancels the alarm and
    // returns early.
    if (!enabled) context.stopService(new Intent(context, AdhanService.class));
    schedule(context);
  }
  static CalculationMethod method(String key) {
    switch (key) {
      case "Karachi": return CalculationMethod.KARACHI; case "NorthAmerica": return CalculationMethod.NORTH_AMERICA;
      case "MuslimWorldLeague": return CalculationMethod.MUSLIM_WORLD_LEAGUE; case "Qatar": return CalculationMethod.QATAR;
      case "Egyptian": return CalculationMethod.EGYPTIAN; case "Dubai": return CalculationMethod.DUBAI;
      case "MoonsightingCommittee": return CalculationMethod.MOON_SIGHTING_COMMITTEE; case "Kuwait": return CalculationMethod.KUWAIT;
      // "Turkey" maps to OTHER, and times fills in its angles and adjustments.
      case "UmmAlQura": return CalculationMethod.UMM_AL_QURA; case "Turkey": return CalculationMethod.OTHER;
      default: throw new IllegalArgumentException("Unknown calculation method");
    }
  }
  static int audioResource(String voice) {
    switch (voice) { case "a9": return R.raw.adhan_alafasy; case "a1": return R.raw.adhan_nafees;
      case "a11-mansour-al-zahrani": return R.raw.adhan_mansour; case "a2": return R.raw.adhan_mustafa;
    case "dubai-mall": return R.raw.adhan_emirates; default: throw new IllegalArgumentException("Unknown voice"); }
  }
  /**
   * Computes the five times for a calendar day at the stored coordinates. schedule skips any null
   * entry.
   */
  static Date[] times(JSONObject location, LocalDate day) throws JSONException {
    CalculationParameters parameters = method(location.getString("method")).getParameters();
    if (location.getString("method").equals("Turkey")) {
      // Fajr at 18° and isha at 17°, with fixed minute adjustments passed to PrayerAdjustments.
      parameters.fajrAngle = 18; parameters.ishaAngle = 17;
      parameters.methodAdjustments = new PrayerAdjustments(0,-7,5,4,7,0);
    }
    // Anything but "Hanafi", including a missing value, gives Shafi.
    parameters.madhab = location.optString("madhab").equals("Hanafi") ? Madhab.HANAFI : Madhab.SHAFI;
    PrayerTimes times = new PrayerTimes(new Coordinates(location.getDouble("latitude"), location.getDouble("longitude")), new DateComponents(day.getYear(), day.getMonthValue(), day.getDayOfMonth()), parameters);
    Date[] daily = {times.fajr, times.dhuhr, times.asr, times.maghrib, times.isha};
    // The library's dates carry the wall clock's milliseconds. Whole seconds give a prayer the same
    // "prayer:millis" key on every call, so last_alarm matches.
    for (int index = 0; index < daily.length; index = index + 1) if (daily[index] != null) daily[index] = new Date(daily[index].getTime() / 1000 * 1000);
    return daily;
  }
  /**
   * Extras do not count when intents are matched, so one fixed request code makes every
   * PrayerReceiver intent the same PendingIntent. A bare intent therefore cancels the armed alarm,
   * and FLAG_UPDATE_CURRENT swaps in the new extras.
   */
  static PendingIntent alarmIntent(Context context, Intent intent) { return PendingIntent.getBroadcast(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
  /**
   * Synchronized because the receiver's finally block and sync can both call it. Canceling and
   * clearing next_alarm come first, so every early return leaves no alarm pending.
   */
  static synchronized void schedule(Context context) {
    PrayerWidget.updateAll(context);
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    alarms.cancel(alarmIntent(context, new Intent(context, PrayerReceiver.class)));
    prefs(context).edit().remove("next_alarm").apply();
    try {
      JSONObject alerts = new JSONObject(prefs(context).getString("alerts","{}")); JSONObject location = new JSONObject(prefs(context).getString("location","{}"));
      if (!alerts.optBoolean("enabled") || !notificationsAllowed(context)) return;
      Set<String> selected = new HashSet<>(); JSONArray array = alerts.optJSONArray("prayers"); if (array == null) return;
      for (int index = 0;index < array.length();index = index + 1) selected.add(array.getString(index));
      long nowMs = System.currentTimeMillis(); long next = Long.MAX_VALUE; int found = -1; int lead = alerts.optInt("lead", 0); int foundLead = 0;
      String last = prefs(context).getString("last_alarm", "");
      // "Today" is taken in the stored timezone, not the device's.
      LocalDate base = LocalDate.now(ZoneId.of(location.getString("timezone")));
      // Earliest upcoming prayer or reminder over the next three days, skipping the one just fired
      for (int offset = 0; offset < 3; offset = offset + 1) {
        Date[] daily = times(location, base.plusDays(offset));
        for (int prayer = 0;prayer < KEYS.length;prayer = prayer + 1) {
          if (!selected.contains(KEYS[prayer]) || daily[prayer] == null) continue;
          // Each prayer gives two candidates: the reminder lead minutes before and the prayer
          // itself. With lead 0 they are the same instant.
          int[] leads = {0, lead};
          for (int candidateLead : leads) {
            long candidate = daily[prayer].getTime() - candidateLead * 60000L;
            // Example: now is 12:00, dhuhr is 12:20 and lead is 10. The candidates are 12:20 and
            // 12:10, and 12:10 wins with foundLead 10. Once it fires, last_alarm holds "dhuhr:"
            // plus the 12:10 millis, so the next run picks 12:20. The 1000 ms margin skips times
            // about to pass.
            if (candidate > nowMs + 1000 && candidate < next && !last.equals(KEYS[prayer] + ":" + candidate)) {
              next = candidate; found = prayer; foundLead = candidateLead;
            }
          }
        }
      }
      // Nothing selected in the three days leaves no alarm.
      if (found < 0) return;
      Intent payload = new Intent(context, PrayerReceiver.class).putExtra("key", KEYS[found]).putExtra("name", NAMES[found]).putExtra("lead", foundLead).putExtra("at", next);
      PendingIntent intent = alarmIntent(context, payload);
      // An inexact alarm may arrive late. If it is more than ten minutes late, the receiver drops
      // it and schedules the next one.
      if (exactAllowed(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent);
      else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, intent);
      // status reads this value back to report next and scheduled.
      prefs(context).edit().putLong("next_alarm", next).apply();
    } catch (Exception error) { Log.e("dalmeTix", "Prayer schedule failed", error); }
  }
  static PendingIntent openApp(Context context) {
    // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity rather than stacking a new one. The
    // "route" extra asks for the prayer screen.
    return PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class).putExtra("route", "prayer").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  static Notification notification(Context context, String title, String text, boolean audio) {
    // Audio notifications are ongoing and not auto-cancelled, so they stay until the service
    // removes them. Reminders dismiss when tapped.
    channels(context); Notification.Builder builder = new Notification.Builder(context, audio ? AUDIO_CHANNEL : CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text).setContentIntent(openApp(context)).setAutoCancel(!audio).setCategory(audio ? Notification.CATEGORY_ALARM : Notification.CATEGORY_REMINDER).setVisibility(Notification.VISIBILITY_PUBLIC);
    if (audio) {
      // The button delivers the STOP action to AdhanService, which then stops itself.
      PendingIntent stop = PendingIntent.getService(context, 2, new Intent(context, AdhanService.class).setAction("STOP"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      builder.setOngoing(true).addAction(new Notification.Action.Builder(null, "إيقاف الأذان", stop).build());
    }
    return builder.build();
  }
  static void test(Context context) {
    // Throws when notifications are blocked rather than posting a test notification that would not
    // show.
    if (!notificationsAllowed(context)) throw new IllegalStateException("Notification permission is required");
    context.getSystemService(NotificationManager.class).notify(7001, notification(context, "dalmeTix · إشعار تجريبي", "تم ربط إشعارات الصلاة بنظام Android.", false));
  }
}
