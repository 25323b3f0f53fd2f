/*
 * Plays the chosen adhan recording as a foreground alarm-audio service that PrayerReceiver starts
 * with the prayer name in the "name" extra. Each start re-reads the stored "alerts" JSON, stops if
 * alerts are off or notifications are not allowed, takes transient audio focus, then plays a raw
 * resource picked by PrayerScheduler.audioResource. Every way out ends in stopSelf: the STOP
 * action from the notification button, focus loss, completion, a player error or an exception.
 * onDestroy then releases the player, gives focus back and removes the notification.
 */
package tech.dalmetix.app;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

public final class AdhanService extends Service {
  static volatile boolean playingForTest;
  MediaPlayer player;
  AudioFocusRequest focus;
  AudioManager manager;
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or the STOP action ends the service. START_NOT_STICKY keeps the system from
    // restarting it on its own.
    if (intent == null || "STOP".equals(intent.getAction())) { stopSelf(); return START_NOT_STICKY; }
    String name = intent.getStringExtra("name");
    // Runs before any check, so a start through startForegroundService still goes to the
    // foreground even when the service stops at once.
    startForeground(7103, PrayerScheduler.notification(this, "حان وقت صلاة " + name, "الأذان · اضغط إيقاف لإنهاء الصوت", true));
    try {
      JSONObject alerts = new JSONObject(PrayerScheduler.prefs(this).getString("alerts", "{}"));
      if (!alerts.optBoolean("enabled") || !PrayerScheduler.notificationsAllowed(this)) { stopSelf(); return START_NOT_STICKY; }
      manager = getSystemService(AudioManager.class);
      AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
      // Any negative focus change ends playback, including a request to duck, rather than lowering
      // the volume.
      focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attrs).setOnAudioFocusChangeListener(change -> { if (change < 0) stopSelf(); }).build();
      if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { stopSelf(); return START_NOT_STICKY; }
      // A second start while playing releases the earlier player, so the adhan restarts from the
      // beginning.
      if (player != null) player.release();
      player = new MediaPlayer();
      player.setAudioAttributes(attrs);
      try (AssetFileDescriptor descriptor = getResources().openRawResourceFd(PrayerScheduler.audioResource(alerts.optString("voice", "dubai-mall")))) {
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      }
      // Defaults to 0.7 when the key is missing. PrayerScheduler.sync only stores values from 0 to
      // 1.
      float volume = (float) alerts.optDouble("volume", .7);
      player.setVolume(volume, volume);
      player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
      player.setOnCompletionListener(finished -> stopSelf());
      player.setOnErrorListener((failed, errorWhat, errorExtra) -> { stopSelf(); return true; });
      player.prepare();
      player.start();
      playingForTest = true;
    } catch (Exception error) { Log.e("dalmeTix", "Adhan playback", error); stopSelf(); }
    return START_NOT_STICKY;
  }
  @Override public void onDestroy() { playingForTest = false; if (player != null) { player.release(); player = null; } if (manager != null && focus != null) manager.abandonAudioFocusRequest(focus); stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
