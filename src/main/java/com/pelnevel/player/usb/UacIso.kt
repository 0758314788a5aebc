/*
 * Wraps the native "uaciso" library's JNI functions in Kotlin calls that catch every thrown error
 * and return a default value instead. available loads the library on first success and records it
 * in loaded, and most wrappers check it first. write, frames and buffered skip that check and rely
 * on runCatching alone. Setter arguments are clamped to fixed ranges before they reach native
 * code.
 */
package com.pelnevel.player.usb

import com.pelnevel.player.log.AppLog

/**
 * Bridge to the native "uaciso" USB audio engine. Calls fall back to
 * defaults when the native lib is not loadable.
 */
object UacIso {

    private const val TAG = "UacIso"
    /**
     * Set only after a successful load; a failure leaves it false, so every later available() call
     * retries loadLibrary and logs again.
     */
    private var loaded = false

    fun available(): Boolean = runCatching {
        if (!loaded) { System.loadLibrary("uaciso"); loaded = true }
        true
    }.onFailure { AppLog.w(TAG, "native lib unavailable: ${it.message}") }.getOrDefault(false)

    /**
     * False when the library is missing or the native call throws.
     */
    fun running(): Boolean = available() && runCatching { nativeRunning() }.getOrDefault(false)

    /**
     * runCatching also catches the error thrown when the library is not loaded, so write returns
     * -1, frames 0 and buffered 0 in that case.
     */
    fun write(data: ByteArray, length: Int): Int = runCatching { nativeWrite(data, length) }.getOrDefault(-1)
    fun frames(): Long = runCatching { nativeFrames() }.getOrDefault(0L)
    fun buffered(): Int = runCatching { nativeBuffered() }.getOrDefault(0)

    /**
     * Out-of-range values are clamped, not rejected: setUrbs(200) sends 128 and setBufferKb(32)
     * sends 64.
     */
    fun setUrbs(n: Int) { if (available()) runCatching { nativeSetUrbs(n.coerceIn(4, 128)) } }
    fun setBufferKb(kb: Int) { if (available()) runCatching { nativeSetBuffer(kb.coerceIn(64, 16384)) } }
    fun capacity(): Int = if (available()) runCatching { nativeCapacity() }.getOrDefault(0) else 0
    fun underruns(): Int = if (available()) runCatching { nativeUnderruns() }.getOrDefault(0) else 0

    /** Playback gain, clamped to 0.0..1.0. */
    fun setGain(gain: Float) {
        if (!available()) return
        runCatching { nativeSetGain(gain.coerceIn(0f, 1f)) }
    }

    /** Three native counters; zeros when unavailable. */
    fun stats(): IntArray = if (available()) runCatching { nativeStats() }.getOrDefault(intArrayOf(0, 0, 0)) else intArrayOf(0, 0, 0)

    /**
     * Checks loaded instead of calling available(), so stopping never triggers a load attempt.
     */
    fun stop() { if (loaded) runCatching { nativeStop() } }

    // --- JNI ---
    external fun nativeStart(
        fd: Int, iface: Int, alt: Int, ep: Int, nominalRate: Int,
        channels: Int, bytesPerFrame: Int, packetUs: Int, maxPkt: Int
    ): Int
    external fun nativeStreamStart(
        fd: Int, iface: Int, alt: Int, ep: Int, nominalRate: Int,
        channels: Int, bytesPerFrame: Int, packetUs: Int, maxPkt: Int
    ): Int
    external fun nativeWrite(data: ByteArray, length: Int): Int
    external fun nativeFrames(): Long
    external fun nativeBuffered(): Int
    external fun nativeCapacity(): Int
    external fun nativeUnderruns(): Int
    external fun nativeRunning(): Boolean
    external fun nativeStop()
    external fun nativeSetPaused(paused: Boolean)
    external fun nativeSetUrbs(n: Int)
    external fun nativeSetBuffer(kb: Int)
    external fun nativeSetGain(gain: Float)
    external fun nativeStats(): IntArray
}
