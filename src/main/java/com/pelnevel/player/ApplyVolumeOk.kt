package com.pelnevel.player

import android.hardware.usb.UsbDevice

import com.pelnevel.player.usb.DacSession

/**
 * Opens a session and sets only the hardware volume. Returns true if the
 * device accepted it, false if no session could be opened or anything failed.
 */
internal suspend fun applyVolumeOk(activity: DacActivity, device: UsbDevice, volume: Int): Boolean =
    runCatching {
        val s = DacSession.open(activity, device) ?: return false
        // use closes the session even if setVolume throws; that throw then yields false.
        s.use { it.setVolume(volume) }
    }.getOrDefault(false)
