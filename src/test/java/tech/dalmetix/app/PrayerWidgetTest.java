package tech.dalmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerWidgetTest {
  final Application app = RuntimeEnvironment.getApplication();
  final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

  View place(JSONObject location) {
    if (location != null) PrayerScheduler.prefs(app).edit().putString("location", location.toString()).apply();
    return widgets.getViewFor(widgets.createWidget(PrayerWidget.class, R.layout.prayer_widget));
  }

  static String text(View widget, int id) { return ((TextView) widget.findViewById(id)).getText().toString(); }

  @Test public void drawsTodaysTimesAndTheNextPrayer() throws Exception {
    JSONObject location = Page.location(10);
    View widget = place(location);
    assertEquals("الظهر", text(widget, R.id.widget_next_name));
    assertEquals("الصلاة القادمة", text(widget, R.id.widget_next_label));
    assertTrue(text(widget, R.id.widget_date).startsWith("Test · "));
    assertTrue(text(widget, R.id.widget_time_fajr).matches("0[45]:\\d\\d"));
    assertTrue(text(widget, R.id.widget_next_time).matches("1[12]:\\d\\d"));
    assertEquals(text(widget, R.id.widget_next_time), text(widget, R.id.widget_time_dhuhr));
    assertNotNull(widget.findViewById(R.id.widget_cell_dhuhr).getBackground());
    assertNull(widget.findViewById(R.id.widget_cell_asr).getBackground());
    long refresh = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime;
    assertEquals(PrayerScheduler.times(location, LocalDate.now(ZoneId.of(location.getString("timezone"))))[1].getTime() + 1000, refresh);
  }

  @Test public void showsWelcomeTextsWithoutAUsableLocation() throws Exception {
    View widget = place(null);
    assertEquals("أهلًا بك", text(widget, R.id.widget_next_name));
    assertEquals("اضغط لاختيار المدينة", text(widget, R.id.widget_date));
    JSONArray changes = new JSONArray();
    for (int i = 0; i < 21; i++) changes.put(new JSONObject().put("at", i).put("offset", 0));
    widget = place(Page.location(10).put("widgetZone", new JSONObject().put("until", Long.MAX_VALUE).put("changes", changes)));
    assertEquals("أهلًا بك", text(widget, R.id.widget_next_name));
  }

  @Test public void afterIshaShowsTomorrowsFajrWithoutHighlight() throws Exception {
    View widget = place(Page.location(22));
    assertEquals("الصلاة القادمة · غدًا", text(widget, R.id.widget_next_label));
    assertEquals("الفجر", text(widget, R.id.widget_next_name));
    assertNull(widget.findViewById(R.id.widget_cell_fajr).getBackground());
    // An offset change an hour after midnight leaves the refresh at that midnight.
    JSONObject location = Page.location(22);
    ZoneOffset zone = ZoneOffset.of(location.getString("timezone"));
    long midnight = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
    place(location.put("widgetZone", new JSONObject().put("until", Long.MAX_VALUE).put("changes", new JSONArray()
        .put(new JSONObject().put("at", midnight + 3_600_000).put("offset", zone.getTotalSeconds() + 10_800)))));
    assertEquals(midnight + 1000, shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().triggerAtTime);
  }

  @Test public void zoneFollowsWidgetZoneChangesUntilItsEnd() throws Exception {
    JSONObject location = new JSONObject().put("timezone", "Asia/Dubai").put("widgetZone", new JSONObject().put("until", 10_000)
        .put("changes", new JSONArray().put(new JSONObject().put("at", 1000).put("offset", 3600)).put(new JSONObject().put("at", 5000).put("offset", 7200))));
    assertEquals(ZoneOffset.ofHours(2), PrayerWidget.zone(location, 6000));
    assertEquals(ZoneOffset.ofHours(1), PrayerWidget.zone(location, 1000));
    assertEquals(ZoneId.of("Asia/Dubai"), PrayerWidget.zone(location, 500));
    assertEquals(ZoneId.of("Asia/Dubai"), PrayerWidget.zone(location, 10_000));
    for (int at = 10; at < 29; at++) location.getJSONObject("widgetZone").getJSONArray("changes").put(new JSONObject().put("at", at * 1000).put("offset", 0));
    assertThrows(IllegalArgumentException.class, () -> PrayerWidget.zone(location, 6000));
  }

  @Test public void answersThePagesWidgetCalls() throws Exception {
    Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    widgets.setRequestPinAppWidgetSupported(false);
    assertFalse(page.call("{\"id\":\"w\",\"method\":\"widgetStatus\"}").getJSONObject("result").getBoolean("supported"));
    assertFalse(page.call("{\"id\":\"p\",\"method\":\"pinWidget\"}").getJSONObject("result").getBoolean("requested"));
    widgets.setRequestPinAppWidgetSupported(true);
    assertTrue(page.call("{\"id\":\"w\",\"method\":\"widgetStatus\"}").getJSONObject("result").getBoolean("supported"));
    assertTrue(page.call("{\"id\":\"p\",\"method\":\"pinWidget\"}").getJSONObject("result").getBoolean("requested"));
  }
}
