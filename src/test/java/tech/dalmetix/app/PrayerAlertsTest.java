package tech.dalmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlertsTest {
  final Application app = RuntimeEnvironment.getApplication();
  Page page;

  @Before public void start() { page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get()); }

  @After public void resetMedia() { ShadowMediaPlayer.resetStaticState(); DataSource.reset(); }

  void allow() { shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS); }

  void store(JSONObject location, JSONObject alerts) {
    PrayerScheduler.prefs(app).edit().putString("location", location.toString()).putString("alerts", alerts.toString()).apply();
  }

  ShadowAlarmManager alarms() { return shadowOf(app.getSystemService(AlarmManager.class)); }

  Intent armed() {
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    return alarm == null ? null : shadowOf(alarm.operation).getSavedIntent();
  }

  ShadowNotificationManager notifications() { return shadowOf(app.getSystemService(NotificationManager.class)); }

  void fire(String key, int lead, long at) {
    app.sendBroadcast(new Intent(app, PrayerReceiver.class).putExtra("key", key).putExtra("name", key).putExtra("lead", lead).putExtra("at", at));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void syncStoresSettingsAndArmsTheNextReminder() throws Exception {
    allow();
    JSONObject status = page.call(Page.sync(Page.location(10), Page.alerts(15, "dhuhr", "asr"))).getJSONObject("result");
    assertTrue(status.getBoolean("scheduled"));
    Intent alarm = armed();
    assertEquals(PrayerReceiver.class.getName(), alarm.getComponent().getClassName());
    assertEquals("dhuhr", alarm.getStringExtra("key"));
    assertEquals(15, alarm.getIntExtra("lead", -1));
    assertEquals(status.getLong("next"), alarm.getLongExtra("at", 0));
    assertEquals(status.getLong("next"), alarms().peekNextScheduledAlarm().triggerAtTime);
    assertEquals(15, new JSONObject(PrayerScheduler.prefs(app).getString("alerts", "{}")).getInt("lead"));
  }

  @Test public void syncRefusesBadInputAndKeepsWhatWasStored() throws Exception {
    allow();
    page.call(Page.sync(Page.location(10), Page.alerts(15, "dhuhr")));
    String stored = PrayerScheduler.prefs(app).getAll().toString();
    long at = armed().getLongExtra("at", 0);
    Object[][] badLocation = {{"latitude", 91}, {"longitude", -181}, {"timezone", "Mars/Base"}, {"method", "Nowhere"}, {"madhab", "Maliki"}};
    for (Object[] bad : badLocation)
      assertFalse(page.call(Page.sync(Page.location(10).put((String) bad[0], bad[1]), Page.alerts(0, "asr"))).isNull("error"));
    Object[][] badAlerts = {{"lead", 7}, {"volume", 1.5}, {"prayers", new JSONArray().put("noon")}, {"voice", "none"}};
    for (Object[] bad : badAlerts)
      assertFalse(page.call(Page.sync(Page.location(10), Page.alerts(0, "asr").put((String) bad[0], bad[1]))).isNull("error"));
    JSONObject noSwitch = Page.alerts(0, "asr");
    noSwitch.remove("enabled");
    assertFalse(page.call(Page.sync(Page.location(10), noSwitch)).isNull("error"));
    assertEquals(stored, PrayerScheduler.prefs(app).getAll().toString());
    assertEquals(at, armed().getLongExtra("at", 0));
  }

  @Test public void scheduleTakesTheReminderFirstSkipsTheFiredOneAndNeedsASelection() throws Exception {
    allow();
    page.call(Page.sync(Page.location(10), Page.alerts(15, "dhuhr")));
    long reminder = armed().getLongExtra("at", 0);
    PrayerScheduler.prefs(app).edit().putString("last_alarm", "dhuhr:" + reminder).apply();
    PrayerScheduler.schedule(app);
    assertEquals(0, armed().getIntExtra("lead", -1));
    assertEquals(reminder + 15 * 60_000L, armed().getLongExtra("at", 0));
    JSONObject status = page.call(Page.sync(Page.location(10), Page.alerts(15))).getJSONObject("result");
    assertNull(armed());
    assertFalse(status.getBoolean("scheduled"));
  }

  @Test public void permissionReportsDefaultThenDeniedThenGranted() throws Exception {
    MainActivity activity = page.activity;
    assertEquals("default", page.call("{\"id\":\"1\",\"method\":\"status\"}").getJSONObject("result").getString("permission"));
    page.replies.clear();
    page.call("{\"id\":\"2\",\"method\":\"permission\"}");
    assertTrue(page.replies.isEmpty());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    activity.onRequestPermissionsResult(MainActivity.PERMISSION_REQUEST, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals("denied", page.last().getJSONObject("result").getString("permission"));
    allow();
    assertEquals("granted", page.call("{\"id\":\"3\",\"method\":\"permission\"}").getJSONObject("result").getString("permission"));
  }

  @Test public void testNotificationNeedsPermission() throws Exception {
    assertEquals("Notification permission is required", page.call("{\"id\":\"t\",\"method\":\"test\"}").getString("error"));
    assertNull(notifications().getNotification(7001));
    allow();
    assertTrue(page.call("{\"id\":\"t\",\"method\":\"test\"}").isNull("error"));
    assertNotNull(notifications().getNotification(7001));
  }

  @Test public void alarmRemindsOrStartsTheAdhanAndArmsTheNext() throws Exception {
    allow();
    store(Page.location(10), Page.alerts(10, "dhuhr"));
    fire("dhuhr", 10, System.currentTimeMillis());
    assertNotNull(notifications().getNotification(7101));
    assertNotNull(armed());
    fire("asr", 0, System.currentTimeMillis());
    assertEquals(AdhanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test public void receiverDropsRepeatsAndStaleAlarms() throws Exception {
    allow();
    store(Page.location(10), Page.alerts(10, "dhuhr"));
    long now = System.currentTimeMillis();
    fire("dhuhr", 10, now);
    assertEquals(1, notifications().size());
    app.getSystemService(NotificationManager.class).cancelAll();
    fire("dhuhr", 10, now);
    assertEquals(0, notifications().size());
    fire("asr", 10, now - 11 * 60_000L);
    assertEquals(0, notifications().size());
    assertEquals("asr:" + (now - 11 * 60_000L), PrayerScheduler.prefs(app).getString("last_alarm", ""));
  }

  @Test public void adhanPlaysTheChosenVoiceUntilStopped() throws Exception {
    allow();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "offset " + offset);
    store(Page.location(10), Page.alerts(0, "dhuhr").put("voice", "a1").put("volume", 0.25));
    ServiceController<AdhanService> controller = Robolectric.buildService(AdhanService.class, new Intent().putExtra("name", "الظهر")).create().startCommand(0, 1);
    AdhanService service = controller.get();
    assertEquals("إيقاف الأذان", shadowOf(service).getLastForegroundNotification().actions[0].title);
    assertTrue(AdhanService.playingForTest);
    assertEquals(0.25f, shadowOf(service.player).getLeftVolume(), 0);
    try (AssetFileDescriptor nafees = app.getResources().openRawResourceFd(R.raw.adhan_nafees)) {
      assertEquals(DataSource.toDataSource(nafees.getFileDescriptor(), nafees.getStartOffset(), nafees.getLength()), shadowOf(service.player).getDataSource());
    }
    shadowOf(service.player).invokeCompletionListener();
    assertTrue(shadowOf(service).isStoppedBySelf());
    controller.destroy();
    assertFalse(AdhanService.playingForTest);
    assertTrue(shadowOf(Robolectric.buildService(AdhanService.class, new Intent("STOP")).create().startCommand(0, 1).get()).isStoppedBySelf());
    page.call(Page.sync(Page.location(10), Page.alerts(0, "dhuhr").put("enabled", false)));
    assertEquals(AdhanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void systemBroadcastsRearmTheAlarm() throws Exception {
    allow();
    store(Page.location(10), Page.alerts(0, "dhuhr"));
    new RescheduleReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_LOW));
    assertNull(armed());
    String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_TIME_CHANGED,
        Intent.ACTION_TIMEZONE_CHANGED, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED};
    for (String action : actions) {
      app.getSystemService(AlarmManager.class).cancel(PrayerScheduler.alarmIntent(app, new Intent(app, PrayerReceiver.class)));
      assertNull(armed());
      app.sendBroadcast(new Intent(action));
      shadowOf(Looper.getMainLooper()).idle();
      assertNotNull(action, armed());
    }
  }
}
