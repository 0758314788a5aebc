package com.pelnevel.player.audio

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/** Singleton long-lived [MediaController] to [PlaybackService]. */
object PlayerHub {
    var controller: MediaController? = null
        private set
    private var future: ListenableFuture<MediaController>? = null
    private val pending = mutableListOf<(MediaController) -> Unit>()

    /** Hands the shared controller to [onReady] once connected (connects on first call). */
    fun connect(ctx: Context, onReady: (MediaController) -> Unit) {
        controller?.let { onReady(it); return }
        pending += onReady
        // A connection is already in progress, so the callback waits in pending.
        if (future != null) return
        val app = ctx.applicationContext
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        val fut = MediaController.Builder(app, token).buildAsync()
        future = fut
        // The listener runs on the main thread, so controller and pending are updated there.
        fut.addListener({
            controller = runCatching { fut.get() }.getOrNull()
            // A failed attempt clears future, so the next connect tries again; pending waits for it.
            if (controller == null) future = null
            // Pending is emptied before the callbacks run, so each runs once.
            controller?.let { c -> pending.toList().also { pending.clear() }.forEach { it(c) } }
        }, ContextCompat.getMainExecutor(app))
    }

    /**
     * Clearing future lets the next connect build a new controller.
     */
    fun release() { controller?.release(); controller = null; future = null }
}
