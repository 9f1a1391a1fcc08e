/*
 * Soundboard version of AudioService that turns incoming intents into calls on the base class's
 * playback methods, chosen by matching the intent's action string. A play request while a clip is
 * already playing first rewinds the player to the start. When the player is prepared, the service
 * marks the state as playing, updates the notification and starts the player. Most playback
 * callbacks are left empty. Audio focus is requested for the music stream whenever it is not
 * already held.
 */
package com.welviro.ringtonesmotorola;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
  @Override
  final void play(final Intent intent) {
    // All three checks must pass before rewinding: the state is Playing, a player exists, and that
    // player supports SEEK_TO. If any check fails, the intent goes straight to the base play.
    if ((this.playbackState == AudioService.PlaybackState.Playing) && (this.audioPlayer != null) && (this.audioPlayer.supports(AudioPlayer.Command.SEEK_TO))) {
      this.audioPlayer.seekTo(0);
    }
    super.play(intent);
  }

  @Override
  protected final void onProgress(final String uri, final long position)
  {
  }

  @Override
  final int getAudioType() {
    return 1;
  }

  @Override
  final int getServiceMode() {
    return 2;
  }

  @Override
  protected final void onTrackChanged(final String uri)
  {
  }

  @Override
  public final String getPlayAction() {
    // These action strings are repeated as literals in onStartCommand, so a change here must also
    // be made there.
    return "com.welviro.ringtonesmotorola.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.welviro.ringtonesmotorola.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.welviro.ringtonesmotorola.soundboard.action.STOP";
  }

  @Override
  public final String getSkipAction() {
    return "com.welviro.ringtonesmotorola.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.welviro.ringtonesmotorola.soundboard.action.REWIND";
  }

  @Override
  protected final void onPlaybackPaused()
  {
  }

  @Override
  protected final void onPlaybackResumed()
  {
  }

  @Override
  protected final void onPlaybackCompleted()
  {
  }

  @Override
  public IBinder onBind(final Intent intent)
  {
    // A new binder wrapping this service is created on every bind.
    return new ServiceBinder<>(this);
  }

  /**
   * The state is set to Playing before the notification is built and the player is started. The
   * notification text is the track title followed by the playing label in parentheses.
   */
  public void onPrepared(final MediaPlayer player) {
    setPlaybackState(AudioService.PlaybackState.Playing);
    updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    startPlayer();
  }

  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // A null intent and any action that matches none of the strings below are ignored. The URL,
    // PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions have no getter of their own.
    if (intent != null) {
      final String s;
      // The action is read once into s. Because equals is called on the literal, a null action
      // matches nothing and does not throw.
      if ("com.welviro.ringtonesmotorola.soundboard.action.PLAY".equals((s = intent.getAction())))
        play(intent);
      else if ("com.welviro.ringtonesmotorola.soundboard.action.PAUSE".equals(s))
        pause(true);
      else if ("com.welviro.ringtonesmotorola.soundboard.action.SKIP".equals(s))
        skip();
      else if ("com.welviro.ringtonesmotorola.soundboard.action.STOP".equals(s))
        stop();
      else if ("com.welviro.ringtonesmotorola.soundboard.action.REWIND".equals(s))
        rewind();
      else if ("com.welviro.ringtonesmotorola.soundboard.action.URL".equals(s))
        playUrl(intent);
      else if ("com.welviro.ringtonesmotorola.soundboard.action.PAUSE_IF_PLAYING".equals(s))
        pauseIfPlaying();
      else if ("com.welviro.ringtonesmotorola.soundboard.action.PLAY_IF_PAUSED".equals(s))
        playIfPaused(intent);
    }
    // The system does not recreate the service with a null intent after killing it.
    return START_NOT_STICKY;
  }

  @Override
  protected final void onPlaybackReset() {
  }

  @Override
  final void resetIdleState() {
    // Returns at once when focus is already held, so focus is requested only once.
    if (this.focusState == AudioService.FocusState.ACQUIRED) {
      return;
    }

    // focusState changes only when the request succeeds. After a refused request it keeps its old
    // value, so a later call tries again.
    if ((this.focusHelper != null) && (this.focusHelper.request(AudioManager.STREAM_MUSIC)))
      this.focusState = AudioService.FocusState.ACQUIRED;
  }
}
