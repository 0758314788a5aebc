package com.pelnevel.player.audio

import android.content.Context
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.pelnevel.player.cache.MediaCache
import com.pelnevel.player.net.NetDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Holds the ExoPlayer + MediaSession so playback can continue in the background. */
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    /** Service-lifetime scope for the track monitor and the queue auto-advance. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // Buffer 15 to 90 s of audio, start after 2.5 s and resume after a rebuffer at 5 s.
        // Because time is not prioritized, the 32 MiB byte target can stop loading before 15 s is
        // buffered.
        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 90_000, 2_500, 5_000)
            .setTargetBufferBytes(MAX_BUFFER_BYTES)
            .setPrioritizeTimeOverSizeThresholds(false)
            .build()
        // Media is loaded through the network data source on top of MediaCache's switching cache factory.
        val player = ExoPlayer.Builder(this)
            .setLoadControl(load)
            .setMediaSourceFactory(DefaultMediaSourceFactory(NetDataSource.Factory(MediaCache.switchingFactory(this))))
            .setAudioAttributes(AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        // Attach the EQ to the player's audio session now, and re-attach whenever the session id changes.
        Eq.attach(this, player.audioSessionId)
        player.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) = Eq.attach(this@PlaybackService, audioSessionId)
            // Internal-queue auto-advance: when a track ends, replay it in repeat mode 1,
            // otherwise move on to the next item of the internal queue.
            override fun onPlaybackStateChanged(state: Int) {
                // Only a finished track with a non-empty internal queue advances; every other
                // state change is ignored.
                if (state != Player.STATE_ENDED || PlayQueue.size == 0) return
                scope.launch {
                    if (PlayRepeat.mode == 1) {
                        player.seekTo(0); player.play()
                    } else {
                        // A failure moving to the next item is swallowed instead of escaping the
                        // coroutine and crashing the service.
                        runCatching { PlayQueue.next(this@PlaybackService, player) }
                    }
                }
            }
        })
        // Repeat and shuffle are driven by the internal queue (PlayRepeat + PlayQueue), not ExoPlayer's
        // native queue; repeat on the last item is handled by onPlaybackStateChanged → PlayQueue.next().
        player.repeatMode = Player.REPEAT_MODE_OFF
        mediaSession = MediaSession.Builder(this, player).build()
        // Track monitor: syncs DacRoute with the session's player every 500 ms.
        scope.launch { while (isActive) { runCatching { DacRoute.sync(this@PlaybackService, mediaSession?.player) }; delay(500) } }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        val p = mediaSession?.player
        // Swiping the app away keeps the service alive only while items are queued and set to
        // play.
        if (p == null || !p.playWhenReady || p.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // DacRoute is stopped while the player still exists. The player is released before the
        // session, and the scope is cancelled last, which ends the monitor loop.
        runCatching { DacRoute.stop(this, mediaSession?.player) }
        Eq.release()
        mediaSession?.run { player.release(); release() }
        mediaSession = null
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        /**
         * 32 * 1024 * 1024 = 33,554,432 bytes.
         */
        const val MAX_BUFFER_BYTES: Int = 32 * 1024 * 1024
    }
}
