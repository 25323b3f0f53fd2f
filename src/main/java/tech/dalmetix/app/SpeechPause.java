/*
 * Tracks the latest heard activity and reports speech as finished once partial speech exists and
 * no newer activity has arrived.
 */
package tech.dalmetix.app;

final class SpeechPause {
  // Silence needed after the last heard activity before speech counts as finished.
  private static final long REQUIRED_SILENCE_MS = 3_000;
  private long lastActivity;

  SpeechPause(long startTime) { lastActivity = startTime; }

  void heard(long time) { lastActivity = Math.max(lastActivity, time); }

  boolean ready(long time, boolean hasPartialSpeech) {
    return hasPartialSpeech && time - lastActivity >= REQUIRED_SILENCE_MS;
  }
}
