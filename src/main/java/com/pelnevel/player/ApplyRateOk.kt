package com.pelnevel.player

import android.hardware.usb.UsbDevice

import com.pelnevel.player.usb.DacSession

/**
 * Opens a session and sets only the sample rate. Returns true if the device
 * accepted it, false if no session could be opened or anything failed.
 */
internal suspend fun applyRateOk(activity: DacActivity, device: UsbDevice, hz: Int): Boolean =
    runCatching {
        // runCatching is inline, so this returns false from applyRateOk itself.
        val s = DacSession.open(activity, device) ?: return false
        // use closes the session even when setSampleRate throws.
        s.use { it.setSampleRate(hz) }
    }.getOrDefault(false)
