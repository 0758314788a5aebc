package com.pelnevel.player

import android.hardware.usb.UsbDevice

/** Runs the direct test for a device and returns its result text. */
suspend fun directTestResult(activity: DacActivity, device: UsbDevice): String =
    activity.directTest(device)
