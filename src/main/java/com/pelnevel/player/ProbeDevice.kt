package com.pelnevel.player

import android.hardware.usb.UsbDevice

/** Probes a device. */
suspend fun probeDevice(activity: DacActivity, device: UsbDevice): DacActivity.Probe =
    activity.doProbe(device, false)
