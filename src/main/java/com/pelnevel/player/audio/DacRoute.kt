package com.pelnevel.player.audio

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.media3.common.Player
import com.pelnevel.player.R
import com.pelnevel.player.prefs.AppPrefs

/**
 * Routes playback to the USB DAC engine when exclusive DAC mode is on and a
 * DAC is attached.
 *
 *   enabled (setting && device) false  → stop engine, restore Media3 volume.
 *   enabled && no permission           → needsPermission=true, engine stopped,
 *                                         Media3 volume restored.
 *   enabled && has permission:
 *       Media3 volume forced to 0.
 *       same URI already bound         → mirror play/pause, report errors.
 *       new URI (outside the last 700ms of the track, at most once per 800ms)
 *                                      → fresh engine at the current position.
 *
 * A failed URI stays in boundUri so it is not retried until the track changes.
 */
object DacRoute {

    private var boundUri: String? = null
    private var lastAttemptMs = 0L

    @Volatile private var format: String = ""

    @Volatile private var failure: String? = null

    @Volatile private var needsPermission: Boolean = false

    fun permissionNeeded(): Boolean = needsPermission

    fun hasPermission(ctx: Context): Boolean {
        val dev = device(ctx) ?: return false
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        return usb.hasPermission(dev)
    }

    fun device(ctx: Context): UsbDevice? {
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        return DacPlayer.audioDevice(usb)
    }

    fun enabled(ctx: Context): Boolean =
        AppPrefs.dacExclusive(ctx) && device(ctx) != null

    fun label(ctx: Context): String? {
        if (!enabled(ctx)) return null
        if (needsPermission) return ctx.getString(R.string.dac_need_permission)
        failure?.let { return "DAC 独占 · $it" }
        val tail = format.ifBlank { "待播放" }
        return "DAC 独占 · $tail"
    }

    fun failureText(): String? = failure

    fun active(): Boolean = DacPlayer.started

    fun reset() {
        boundUri = null
        lastAttemptMs = 0
        format = ""
        failure = null
        needsPermission = false
    }

    fun sync(ctx: Context, player: Player?) {
        if (!enabled(ctx)) {
            if (DacPlayer.started) DacPlayer.softStop()
            if (player != null && player.volume != 1f) player.volume = 1f
            reset()
            return
        }
        if (player == null) return

        if (!hasPermission(ctx)) {
            if (DacPlayer.started) DacPlayer.softStop()
            if (player.volume != 1f) player.volume = 1f
            needsPermission = true
            failure = null
            format = ""
            // Clearing the binding forces a fresh start once permission is granted.
            boundUri = null
            return
        }
        needsPermission = false

        // Media3 keeps playing silently so its position and track changes drive the DAC engine;
        // only the DAC is heard.
        if (player.volume != 0f) player.volume = 0f

        val uri = player.currentMediaItem?.localConfiguration?.uri?.toString()
        if (uri.isNullOrBlank()) return

        val pos = player.currentPosition.coerceAtLeast(0)
        val dur = player.duration
        // dur is checked first because Media3 reports no positive duration for unknown length.
        // With dur 180000 ms, any pos from 179300 counts as the tail, and no fresh engine starts
        // there.
        val inTail = dur > 0 && pos >= dur - 700
        if (DacPlayer.started && boundUri == uri) {
            if (DacPlayer.error != null) {
                failure = DacPlayer.error
                return
            }
            if (player.isPlaying && !DacPlayer.isPlaying) DacPlayer.resume()
            else if (!player.isPlaying && DacPlayer.isPlaying) DacPlayer.pause()
            format = DacPlayer.streamLabel
            return
        }

        if (inTail) return
        // A run this engine already finished is not restarted within the last 1500 ms of the same
        // track.
        if (DacPlayer.finished && boundUri == uri && dur > 0 &&
            pos >= dur - 1500) return

        val now = System.currentTimeMillis()
        // A URI that failed is skipped until the track URI changes or state is reset.
        if (failure != null && boundUri == uri) return
        // Throttle to one start per 800 ms; the stamp is taken before starting, so a failed start
        // also counts.
        if (now - lastAttemptMs < 800) return
        lastAttemptMs = now

        startAt(ctx, uri, pos)
        // Media3 must advance in step with the DAC, so it is resumed after a successful start.
        if (failure == null && !player.isPlaying) player.play()
    }

    fun restart(ctx: Context, player: Player?) {
        if (player == null) return
        if (!enabled(ctx)) return
        val uri = player.currentMediaItem?.localConfiguration?.uri?.toString() ?: return
        // Unlike sync, this skips the tail, throttle and failed-URI checks.
        startAt(ctx, uri, player.currentPosition.coerceAtLeast(0))
    }

    fun stop(ctx: Context, player: Player?) {
        DacPlayer.softStop()
        reset()
        if (player != null) player.volume = 1f
    }

    private fun startAt(ctx: Context, uri: String, positionMs: Long) {
        if (!hasPermission(ctx)) {
            needsPermission = true
            failure = null
            format = ""
            return
        }
        // The binding is set before starting so a failure is recorded against this URI.
        DacPlayer.softStop()
        boundUri = uri
        failure = DacPlayer.start(ctx, uri, positionMs)
        // On success show the stream format the DAC is decoding.
        format = if (failure == null) DacPlayer.streamLabel else ""
    }
}
