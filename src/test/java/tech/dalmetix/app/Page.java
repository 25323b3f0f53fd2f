/*
 * Stands in for the page in tests: it sends calls through MainActivity's nativeBridge listener as
 * the WebView would and keeps every reply. location gives settings for a place where the local
 * clock now reads the given hour, so prayer-time tests hold at any real time.
 */
package tech.dalmetix.app;

import android.net.Uri;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Page extends JavaScriptReplyProxy {
  final List<JSONObject> replies = new ArrayList<>();
  final MainActivity activity;

  Page(MainActivity activity) { this.activity = activity; }

  @Override public void postMessage(String message) {
    try { replies.add(new JSONObject(message)); } catch (JSONException error) { throw new AssertionError(error); }
  }

  @Override public void postMessage(byte[] message) { throw new AssertionError("binary reply"); }

  JSONObject call(String json) {
    activity.onPostMessage(null, new WebMessageCompat(json), Uri.parse(MainActivity.ORIGIN), true, this);
    return last();
  }

  JSONObject last() { return replies.isEmpty() ? null : replies.get(replies.size() - 1); }

  /** On the equator with the zone at the longitude's mean solar time, so dhuhr is near 12:00. */
  static JSONObject location(int localHour) throws JSONException {
    int offset = Math.floorMod(localHour - Instant.now().atOffset(ZoneOffset.UTC).getHour() + 11, 24) - 11;
    return new JSONObject().put("name", "Test").put("latitude", 0).put("longitude", offset * 15)
        .put("timezone", ZoneOffset.ofHours(offset).getId()).put("method", "MuslimWorldLeague").put("madhab", "Shafi");
  }

  static JSONObject alerts(int lead, String... prayers) throws JSONException {
    return new JSONObject().put("enabled", true).put("prayers", new JSONArray(prayers)).put("lead", lead).put("volume", 0.5).put("voice", "a9");
  }

  static String sync(JSONObject location, JSONObject alerts) throws JSONException {
    return new JSONObject().put("id", "s").put("method", "sync").put("data", new JSONObject().put("location", location).put("alerts", alerts)).toString();
  }
}
