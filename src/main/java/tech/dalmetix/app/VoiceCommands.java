/*
 * Connects page requests to the device speech recognizer and text-to-speech, and answers each one
 * through activity.respond with the caller's reply proxy and id. Recognition runs as a system
 * activity under a rotating request code. A result, the 40-second timeout or destroy all end in
 * complete, which clears the state so each request gets one reply. Speech creates the engine
 * lazily and speaks pendingText once it initializes. Only one recognition and one speech reply are
 * held at a time.
 */
package tech.dalmetix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import androidx.webkit.JavaScriptReplyProxy;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

final class VoiceCommands {
  final MainActivity activity;
  final Handler timer = new Handler(Looper.getMainLooper());
  TextToSpeech tts;
  JavaScriptReplyProxy recognitionReply;
  String recognitionId;
  JavaScriptReplyProxy speechReply;
  String speechId;
  String pendingText;
  boolean ready, closed, externalListening;
  /**
   * Codes cycle within 5600..65000 so that result can tell its own codes apart and they stay below
   * 65536. activeRequest is -1 when idle.
   */
  int nextRequest = 5600, activeRequest = -1;

  VoiceCommands(MainActivity activity) {
    this.activity = activity;
  }

  void recognize(JavaScriptReplyProxy reply, String id) {
    // A second recognition while one is pending is rejected, not queued.
    if (recognitionId != null) {
      activity.respond(reply, id, null, "يوجد استماع قيد التنفيذ");
      return;
    }
    // Any speech in progress is stopped and its caller answered before listening starts.
    silence();
    recognitionReply = reply;
    recognitionId = id;
    activeRequest = nextRequest++;
    if (nextRequest > 65000) nextRequest = 5600;
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-JO")
        .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "قل أمرًا مثل: افتح سورة الفاتحة");
    // Set before launching so that complete knows whether there is a recognizer window to dismiss.
    externalListening = true;
    try {
      activity.startActivityForResult(intent, activeRequest);
      // Give up if the recognizer never returns a result.
      timer.postDelayed(() -> finish(false,
          "انتهت مهلة الاستماع. اضغط الميكروفون وحاول مجددًا."), 40_000L);
    } catch (ActivityNotFoundException error) {
      externalListening = false;
      finish(false, "خدمة الاستماع غير متاحة. فعّل تطبيق Google أو خدمة تعرف صوتي على الجهاز.");
    } catch (Exception error) {
      externalListening = false;
      finish(false, "تعذّر فتح نافذة الاستماع على الجهاز. حاول مجددًا.");
    }
  }

  void finish(boolean cancelled, String reason) {
    complete("", cancelled, reason, true);
  }

  /**
   * Copies the state and then clears it before replying, so a late result, timeout or repeated
   * call finds recognitionId null and returns. Only finish passes dismiss as true, which closes a
   * recognizer that is still open.
   */
  private void complete(String text, boolean cancelled, String reason, boolean dismiss) {
    String id = recognitionId;
    if (id == null) return;
    JavaScriptReplyProxy reply = recognitionReply;
    int request = activeRequest;
    recognitionReply = null;
    recognitionId = null;
    activeRequest = -1;
    boolean system = externalListening;
    externalListening = false;
    timer.removeCallbacksAndMessages(null);
    if (dismiss && system) try {
      activity.finishActivity(request);
    } catch (Exception ignored) {
    }
    try {
      JSONObject payload = new JSONObject().put("cancelled", cancelled).put("text", text);
      activity.respond(reply, id, payload, reason);
    } catch (Exception error) {
      activity.respond(reply, id, null, "تعذّر فهم الصوت");
    }
  }

  boolean result(int requestCode, int resultCode, Intent data) {
    // Codes outside the range return false so that other activity results can be handled
    // elsewhere. Stale codes inside the range are consumed silently.
    if (requestCode < 5600 || requestCode > 65000) return false;
    if (requestCode != activeRequest || recognitionId == null) return true;
    if (resultCode == Activity.RESULT_CANCELED) {
      complete("", true, null, false);
      return true;
    }
    if (resultCode != Activity.RESULT_OK) {
      complete("", false,
          "تعذّر إكمال الاستماع في خدمة الصوت على الجهاز. حاول مجددًا.", false);
      return true;
    }
    ArrayList<String> results = data == null ? null :
        data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    // Only the first hypothesis is used, trimmed. Empty text still completes, with an error
    // reason.
    String text = results == null || results.isEmpty() || results.get(0) == null ? "" :
        results.get(0).trim();
    complete(text, false, text.isEmpty() ? "لم يصل كلام واضح. اضغط الميكروفون وتحدث مجددًا." : null,
        false);
    return true;
  }

  void speak(String text, JavaScriptReplyProxy reply, String id) {
    if (text.isEmpty() || text.length() > 500) {
      activity.respond(reply, id, null, "نص غير صالح");
      return;
    }
    // Any earlier speech request is answered as done before this one replaces it.
    silence();
    speechReply = reply;
    speechId = id;
    pendingText = text;
    if (tts == null) {
      // The engine is built once. Its init callback runs on the UI thread, does nothing after
      // destroy, and either speaks or fails. A call made while the engine is still initializing
      // finds ready false and fails at once.
      tts = new TextToSpeech(activity, status -> activity.runOnUiThread(() -> {
        if (closed) return;
        ready = status == TextToSpeech.SUCCESS;
        if (ready) deliver();
        else failSpeech();
      }));
    }
    else if (ready) deliver();
    else failSpeech();
  }

  void deliver() {
    if (speechReply == null || closed) return;
    // A result below LANG_AVAILABLE means Arabic is unusable. Success is reported when speech is
    // queued, not when it ends.
    if (tts.setLanguage(Locale.forLanguageTag("ar")) < TextToSpeech.LANG_AVAILABLE ||
        tts.speak(pendingText, TextToSpeech.QUEUE_FLUSH, null, "dalmetix-command") == TextToSpeech.ERROR)
      failSpeech();
    else {
      activity.respond(speechReply, speechId, new JSONObject(), null);
      speechReply = null;
      pendingText = null;
    }
  }

  void failSpeech() {
    if (speechReply != null)
      activity.respond(speechReply, speechId, null,
          "ثبّت صوتًا عربيًا من إعدادات تحويل النص إلى كلام.");
    speechReply = null;
    pendingText = null;
  }

  void silence() {
    if (tts != null) tts.stop();
    if (speechReply != null) {
      // Stopping counts as success for the interrupted caller.
      activity.respond(speechReply, speechId, new JSONObject(), null);
      speechReply = null;
    }
    pendingText = null;
  }

  void destroy() {
    // Set first so a late TTS init callback does nothing. finish reports any pending recognition
    // as cancelled.
    closed = true;
    finish(true, null);
    silence();
    if (tts != null) tts.shutdown();
    tts = null;
    recognitionReply = null;
  }
}
