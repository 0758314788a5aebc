package com.pelnevel.player

import android.hardware.usb.UsbDevice
import android.widget.SeekBar
import android.widget.TextView

import com.pelnevel.player.usb.DacSession

/** Volume slider listener: shows the level in dB and applies it when the slider is released. */
class BuildCardSeekListener(
    private val label: TextView,
    private val activity: DacActivity,
    private val range: IntArray,
    private val device: UsbDevice,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress starts at zero, so range[0] is added: -60 plus progress 10 gives -50.
        label.text = activity.getString(R.string.dac_volume, DacSession.db(range[0] + progress))
    }
    override fun onStartTrackingTouch(sb: SeekBar?) {}
    override fun onStopTrackingTouch(sb: SeekBar?) {
        // Applied only on release, one change per drag; a null SeekBar applies range[0].
        activity.applyVolume(device, range[0] + (sb?.progress ?: 0))
    }
}
