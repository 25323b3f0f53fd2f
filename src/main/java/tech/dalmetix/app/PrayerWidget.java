/*
 * Renders a home-screen widget with today's five prayer times, the next upcoming prayer, and a
 * line showing the place and date, all from a location JSON stored under "location" in
 * PrayerScheduler's preferences. updateAll redraws every placed widget through update. Each call
 * to update returns the instant at which that widget's display goes stale, and the earliest of
 * these arms one refresh alarm that comes back through onReceive as REFRESH. Times are shown in
 * the zone returned by zone. Any failure while reading or computing the location shows a prompt to
 * choose a city instead.
 */
package tech.dalmetix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrayerWidget extends AppWidgetProvider {
    static final String REFRESH = "tech.dalmetix.app.WIDGET_REFRESH";
    /**
     * TIME_IDS and CELL_IDS run parallel to the times array and PrayerScheduler.NAMES, so index i
     * is the same prayer in all four.
     */
    static final int[] TIME_IDS = {
            R.id.widget_time_fajr, R.id.widget_time_dhuhr, R.id.widget_time_asr,
            R.id.widget_time_maghrib, R.id.widget_time_isha,
    };
    static final int[] CELL_IDS = {
            R.id.widget_cell_fajr, R.id.widget_cell_dhuhr, R.id.widget_cell_asr,
            R.id.widget_cell_maghrib, R.id.widget_cell_isha,
    };

    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, PrayerWidget.class));
        // Long.MAX_VALUE means no refresh is needed. With no widgets, or when every widget fails,
        // the previous alarm is cancelled and no new one is set.
        long next = Long.MAX_VALUE;
        for (int id : ids) next = Math.min(next, update(context, manager, id));
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        alarms.cancel(refreshIntent(context));
        if (next != Long.MAX_VALUE) {
            // Fires one second after the prayer, so that on redraw that prayer's time is no longer
            // strictly after now and the following prayer is picked.
            long trigger = next + 1_000L;
            PendingIntent refresh = refreshIntent(context);
            // The inexact variant may fire late, and the old highlight stays until it does.
            if (PrayerScheduler.exactAllowed(context)) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, refresh);
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, refresh);
        }
    }

    static PendingIntent refreshIntent(Context context) {
        // The fixed request code 7200 and the REFRESH action make every call yield a matching
        // PendingIntent, which is what lets cancel in updateAll and onDisabled remove the
        // scheduled alarm.
        return PendingIntent.getBroadcast(
                context, 7200, new Intent(context, PrayerWidget.class).setAction(REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the epoch millis of the next prayer or of the next local midnight, whichever comes
     * first. It returns Long.MAX_VALUE when the failure branch runs before any time was found.
     */
    static long update(Context context, AppWidgetManager manager,
                               int widgetId) {
        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.prayer_widget);
        views.setOnClickPendingIntent(R.id.widget_root, PrayerScheduler.openApp(context));
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshIntent(context));
        long nearestNext = Long.MAX_VALUE;
        try {
            String saved = PrayerScheduler.prefs(context).getString("location", null);
            // A missing location goes straight to the catch branch's welcome texts.
            if (saved == null) throw new IllegalStateException();
            JSONObject location = new JSONObject(saved);
            long now = System.currentTimeMillis();
            // The date is taken in the location's zone at this instant, not in the device zone.
            LocalDate today = LocalDate.now(zone(location, now));
            Date[] times = PrayerScheduler.times(location, today);
            int selected = -1;
            boolean tomorrow = false;
            for (int i = 0; i < TIME_IDS.length; i++) {
                views.setTextViewText(TIME_IDS[i], time(location, times[i]));
                views.setInt(CELL_IDS[i], "setBackgroundResource", 0);
                // Keeps the earliest time still in the future and skips null times. Example: at
                // 14:00 with Asr at 15:30 and Maghrib at 18:10, Asr is kept.
                if (times[i] != null && times[i].getTime() > now &&
                        times[i].getTime() < nearestNext) {
                    selected = i;
                    nearestNext = times[i].getTime();
                }
            }
            // After Isha every time today has passed, so tomorrow's times are scanned. The cells
            // still show today's times, and only the next-prayer fields show tomorrow's.
            if (selected < 0) {
                times = PrayerScheduler.times(location, today.plusDays(1));
                for (int i = 0; i < TIME_IDS.length; i++) {
                    if (times[i] != null && times[i].getTime() > now &&
                            times[i].getTime() < nearestNext) {
                        selected = i;
                        nearestNext = times[i].getTime();
                        tomorrow = true;
                    }
                }
            }
            views.setTextViewText(R.id.widget_date,
                    location.optString("name", "موقع مخصص") + " · " +
                            today.format(DateTimeFormatter.ofPattern(
                                    "d MMM", Locale.forLanguageTag("ar"))));
            views.setTextViewText(R.id.widget_next_label,
                    tomorrow ? "الصلاة القادمة · غدًا" : "الصلاة القادمة");
            views.setTextViewText(R.id.widget_next_name,
                    selected < 0 ? "راجع إعدادات الموقع" : PrayerScheduler.NAMES[selected]);
            views.setTextViewText(R.id.widget_next_time,
                    selected < 0 ? "—:—" : time(location, new Date(nearestNext)));
            // Highlights only a prayer from today, because the cells show today's times.
            if (selected >= 0 && !tomorrow)
                views.setInt(CELL_IDS[selected], "setBackgroundResource", R.drawable.widget_active);
            // Caps the refresh at the next local midnight, so the date and the day's times roll
            // over. The zone is the one in force at the midnight reckoned in the zone of now, so
            // an offset change after midnight does not move it. Example: after Isha, with
            // tomorrow's Fajr at 04:30, the refresh comes at 00:00.
            long midnight = today.plusDays(1).atStartOfDay(zone(location, now)).toInstant().toEpochMilli();
            nearestNext = Math.min(nearestNext, today.plusDays(1)
                    .atStartOfDay(zone(location, midnight)).toInstant().toEpochMilli());
        } catch (Exception e) {
            views.setTextViewText(R.id.widget_date, "اضغط لاختيار المدينة");
            views.setTextViewText(R.id.widget_next_label, "مواقيت الصلاة");
            views.setTextViewText(R.id.widget_next_name, "أهلًا بك");
            views.setTextViewText(R.id.widget_next_time, "—:—");
        }
        // Runs on both paths, so the click handlers set at the top are always applied.
        manager.updateAppWidget(widgetId, views);
        return nearestNext;
    }

    /**
     * "widgetZone" is used only while instant is before its "until" value, which defaults to 0.
     * Changes are scanned from last to first, and the first whose "at" is not after instant gives
     * the offset, so the list must be in ascending order. Example: with changes {at 1000, +3600s}
     * and {at 5000, +7200s}, instant 6000 gives +7200s, and instant 500 falls through to
     * "timezone". More than 20 changes throws, which sends update to its fallback texts.
     */
    static ZoneId zone(JSONObject location, long instant) throws Exception {
        JSONObject timeline = location.optJSONObject("widgetZone");
        if (timeline != null && instant < timeline.optLong("until", 0)) {
            JSONArray changes = timeline.getJSONArray("changes");
            if (changes.length() > 20) throw new IllegalArgumentException();
            for (int i = changes.length() - 1; i >= 0; i--) {
                JSONObject change = changes.getJSONObject(i);
                if (instant >= change.getLong("at"))
                    return ZoneOffset.ofTotalSeconds(change.getInt("offset"));
            }
        }
        return ZoneId.of(location.getString("timezone"));
    }

    static String time(JSONObject location, Date value) throws Exception {
        // Formats in the zone for the value's own instant, so a time after an offset change shows
        // that later offset.
        if (value == null) return "—:—";
        return DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT)
                .withZone(zone(location, value.getTime())).format(value.toInstant());
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        updateAll(context);
    }

    /**
     * Recomputes the shared alarm from whatever widget ids the manager still lists.
     */
    @Override public void onDeleted(Context context, int[] ids) { updateAll(context); }

    @Override public void onDisabled(Context context) {
        context.getSystemService(AlarmManager.class).cancel(refreshIntent(context));
    }

    @Override public void onAppWidgetOptionsChanged(
            Context context, AppWidgetManager manager, int widgetId, Bundle newOptions) {
        updateAll(context);
    }

    @Override public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts. The extra actions cover the
        // self-scheduled refresh and clock or date changes that make the shown times stale.
        super.onReceive(context, intent);
        if (REFRESH.equals(intent.getAction()) ||
                Intent.ACTION_DATE_CHANGED.equals(intent.getAction()) ||
                Intent.ACTION_TIME_CHANGED.equals(intent.getAction()) ||
                Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction()))
            updateAll(context);
    }

    static JSONObject status(Context context) throws Exception {
        // Reports whether the launcher can accept a pin request.
        return new JSONObject().put("supported",
                AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported());
    }

    static JSONObject pin(Context context) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // True only when pinning is supported and the system accepted the request. The user may
        // still decline to place the widget.
        boolean requested = manager.isRequestPinAppWidgetSupported() &&
                manager.requestPinAppWidget(
                        new ComponentName(context, PrayerWidget.class), null, null);
        return new JSONObject().put("requested", requested);
    }
}
