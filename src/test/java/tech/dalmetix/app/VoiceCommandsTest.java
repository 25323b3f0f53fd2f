package tech.dalmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class VoiceCommandsTest {
  final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  final MainActivity activity = controller.get();
  final ShadowActivity shadow = shadowOf(activity);
  final Page page = new Page(activity);

  static final String RECOGNIZE = "{\"id\":\"r\",\"method\":\"recognize\"}";

  static String speak(String text) { return "{\"id\":\"s\",\"method\":\"speak\",\"text\":\"" + text + "\"}"; }

  Intent heard(String text) { return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(text))); }

  @Test public void recognizeRepliesWithTheTrimmedText() throws Exception {
    page.call(RECOGNIZE);
    assertTrue(page.replies.isEmpty());
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
    assertEquals("ar-JO", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    shadow.receiveResult(started.intent, Activity.RESULT_OK, heard("  افتح سورة الفاتحة "));
    JSONObject reply = page.last();
    assertEquals("r", reply.getString("id"));
    assertEquals("افتح سورة الفاتحة", reply.getJSONObject("result").getString("text"));
    assertFalse(reply.getJSONObject("result").getBoolean("cancelled"));
    assertTrue(reply.isNull("error"));
    assertEquals(1, page.replies.size());
  }

  @Test public void recognitionIsBusyCancelledEmptyOrTimedOut() throws Exception {
    page.call(RECOGNIZE);
    assertEquals("يوجد استماع قيد التنفيذ", page.call(RECOGNIZE).getString("error"));
    ShadowActivity.IntentForResult first = shadow.getNextStartedActivityForResult();
    shadow.receiveResult(first.intent, Activity.RESULT_CANCELED, null);
    assertTrue(page.last().getJSONObject("result").getBoolean("cancelled"));
    page.call(RECOGNIZE);
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, heard("  "));
    assertEquals("لم يصل كلام واضح. اضغط الميكروفون وتحدث مجددًا.", page.last().getString("error"));
    int replies = page.replies.size();
    page.call(RECOGNIZE);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
    assertEquals(replies + 1, page.replies.size());
    assertEquals("انتهت مهلة الاستماع. اضغط الميكروفون وحاول مجددًا.", page.last().getString("error"));
    assertEquals(-1, activity.voice.activeRequest);
    assertFalse(activity.voice.result(42, Activity.RESULT_OK, null));
  }

  @Test public void speakSpeaksArabicOnceTheEngineStarts() throws Exception {
    ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("ar"));
    page.call(speak("السلام عليكم"));
    assertTrue(page.replies.isEmpty());
    ShadowTextToSpeech engine = shadowOf(activity.voice.tts);
    engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("السلام عليكم", engine.getLastSpokenText());
    assertEquals("ar", engine.getCurrentLanguage().getLanguage());
    JSONObject reply = page.last();
    assertEquals("s", reply.getString("id"));
    assertEquals(0, reply.getJSONObject("result").length());
    assertTrue(reply.isNull("error"));
  }

  @Test public void speechRefusesBadTextAndReportsAMissingVoice() throws Exception {
    assertEquals("نص غير صالح", page.call(speak("")).getString("error"));
    assertEquals("نص غير صالح", page.call(speak("ا".repeat(501))).getString("error"));
    page.call(speak("مرحبا"));
    page.call(RECOGNIZE);
    assertEquals("s", page.last().getString("id"));
    assertTrue(page.last().isNull("error"));
    shadowOf(activity.voice.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("ثبّت صوتًا عربيًا من إعدادات تحويل النص إلى كلام.", page.call(speak("مرحبا")).getString("error"));
  }

  @Test public void destroyCancelsRecognitionAndShutsTheEngineDown() throws Exception {
    page.call(speak("مرحبا"));
    ShadowTextToSpeech engine = shadowOf(activity.voice.tts);
    page.call(RECOGNIZE);
    controller.destroy();
    assertTrue(page.last().getJSONObject("result").getBoolean("cancelled"));
    assertTrue(engine.isShutdown());
    assertNull(activity.voice.tts);
  }
}
