package tech.dalmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  static final String PAGE = MainActivity.ORIGIN + "/assets/index.html";

  @After public void resetMedia() { ShadowMediaPlayer.resetStaticState(); }

  @Test public void startsAndAnswersStatus() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    JSONObject reply = new Page(activity).call("{\"id\":\"1\",\"method\":\"status\"}");
    System.out.println("status reply: " + reply);
    assertEquals("1", reply.getString("id"));
    assertTrue(reply.isNull("error"));
    assertEquals("default", reply.getJSONObject("result").getString("permission"));
    assertFalse(reply.getJSONObject("result").getBoolean("scheduled"));
    assertEquals("Unknown method", new Page(activity).call("{\"id\":\"2\",\"method\":\"fly\"}").getString("error"));
  }

  @Test public void notificationsAndWidgetOpenThePrayerSection() throws Exception {
    Intent open = shadowOf(PrayerScheduler.openApp(RuntimeEnvironment.getApplication())).getSavedIntent();
    MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
    assertEquals(PAGE + "#prayer", shadowOf(opened.web).getLastLoadedUrl());
    ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(PAGE, shadowOf(running.get().web).getLastLoadedUrl());
    running.newIntent(open);
    assertEquals(PAGE + "#prayer", shadowOf(running.get().web).getLastLoadedUrl());
  }

  @Test public void startupSoundPlaysOnceUnlessSwitchedOff() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.startup).getState());
    shadowOf(activity.startup).invokeCompletionListener();
    assertNull(activity.startup);
    assertNull(controller.recreate().get().startup);
    JSONObject reply = new Page(controller.get()).call("{\"id\":\"3\",\"method\":\"startupSound\",\"enabled\":false}");
    assertFalse(reply.getJSONObject("result").getBoolean("startupSound"));
    assertNull(Robolectric.buildActivity(MainActivity.class).setup().get().startup);
  }
}
