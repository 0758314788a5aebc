/*
 * Builds the DAC bottom sheet in code each time it is shown. Rows are added to one vertical column
 * in call order, and each control writes its preference straight away. Choices that change the
 * stream call applied(), which restarts the DAC route only while it is active and reopens the
 * sheet so the labels show the new values. With no DAC attached, only the title and a notice
 * appear.
 */
package com.pelnevel.player.ui

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.pelnevel.player.BaseActivity
import com.pelnevel.player.R
import com.pelnevel.player.audio.DacPlayer
import com.pelnevel.player.audio.DacRoute
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.prefs.AppPrefs

/** 播放页的 DAC 面板：独占开关、模式、位深、采样率、缓冲、音量与当前状态；没接 DAC 时只说明这一点。 */
object DacSheet {
    private val DEPTHS = listOf(16, 24, 32)
    /** 0 = 跟随音源。 */
    private val RATES = listOf(0, 44100, 48000, 88200, 96000, 176400, 192000)
    private val BUFFERS = listOf(256, 512, 1024, 2048, 4096, 8192)

    fun show(activity: Activity) {
        val sheet = BottomSheetDialog(activity)
        val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // 16 dp converted to pixels, used for every row's padding.
        val pad = (16 * activity.resources.displayMetrics.density).toInt()
        // Creates the view and appends it to the column, so call order is screen order.
        fun text(s: String, size: Float = 14f) = TextView(activity).apply {
            text = s
            textSize = size
            setPadding(pad, pad / 2, pad, pad / 2)
            setTextColor(Colors.attrColor(activity, com.google.android.material.R.attr.colorOnSurface))
        }.also { col.addView(it) }
        fun switch(label: Int, on: Boolean, set: (Boolean) -> Unit) = col.addView(MaterialSwitch(activity).apply {
            setText(label)
            isChecked = on
            setPadding(pad, pad / 2, pad, pad / 2)
            setOnCheckedChangeListener { _, v -> set(v) }
        })
        /** A changed choice takes effect on the stream that plays, from where it is, and the sheet shows it anew. */
        fun applied() {
            if (DacRoute.active()) DacRoute.restart(activity, PlayerHub.controller)
            sheet.dismiss(); show(activity)
        }
        // The dialog preselects the current value by its index in values, so a stored value that
        // is not in the list leaves nothing checked. For example, RATES.indexOf(96000) is 4, so
        // item 4 is checked.
        fun choice(label: Int, values: List<Int>, current: Int, name: (Int) -> String, set: (Int) -> Unit) {
            text(activity.getString(label) + "：" + name(current)).apply {
                setBackgroundResource(R.drawable.bg_focus)
                isFocusable = true
                setOnClickListener {
                    MaterialAlertDialogBuilder(activity).setTitle(label)
                        .setSingleChoiceItems(values.map(name).toTypedArray(), values.indexOf(current)) { d, i ->
                            set(values[i]); d.dismiss(); applied()
                        }.show()
                }
            }
        }

        text(activity.getString(R.string.dac_sheet_title), 18f)
        val dev = DacRoute.device(activity)
        if (dev == null) {
            text(activity.getString(R.string.dac_sheet_no_device))
        } else {
            text(activity.getString(R.string.dac_sheet_device, dev.productName ?: dev.deviceName))
            // Turning exclusive mode on or off resets the route instead of calling applied(), so
            // the sheet stays open. Switching it on also calls requestDacPermission when the
            // activity is a BaseActivity.
            switch(R.string.dac_sheet_enable, AppPrefs.dacExclusive(activity)) {
                AppPrefs.setDacExclusive(activity, it); DacRoute.reset()
                if (it) (activity as? BaseActivity)?.requestDacPermission {}
            }
            // Bit-perfect mode goes through applied(), so this sheet closes and a new one opens.
            switch(R.string.dac_sheet_mode, AppPrefs.dacBitPerfect(activity)) { AppPrefs.setDacBitPerfect(activity, it); applied() }
            choice(R.string.dac_sheet_depth, DEPTHS, AppPrefs.dacDepth(activity), { "$it bit" }) { AppPrefs.setDacDepth(activity, it) }
            choice(R.string.dac_sheet_rate, RATES, AppPrefs.dacRate(activity),
                { if (it == 0) activity.getString(R.string.dac_sheet_off) else "$it Hz" }) { AppPrefs.setDacRate(activity, it) }
            choice(R.string.dac_sheet_buffer, BUFFERS, AppPrefs.dacBufferKb(activity),
                { activity.getString(R.string.dac_sheet_buffer_value, it) }) { AppPrefs.setDacBufferKb(activity, it) }
            text(activity.getString(R.string.dac_sheet_volume))
            // The slider runs from 0 to 100 in steps of 1. Only user moves reach DacPlayer, so
            // setting the starting value does not resend it.
            col.addView(Slider(activity).apply {
                valueFrom = 0f; valueTo = 100f; stepSize = 1f
                value = AppPrefs.dacVolumePercent(activity).toFloat()
                addOnChangeListener { _, v, fromUser -> if (fromUser) DacPlayer.applyVolumePercent(activity, v.toInt()) }
            })
            // An error takes priority over the active route's label, and that label takes priority
            // over the idle text.
            val fail = DacRoute.failureText()
            text(activity.getString(R.string.dac_sheet_state, when {
                fail != null -> activity.getString(R.string.dac_sheet_error, fail)
                DacRoute.active() -> DacRoute.label(activity).orEmpty()
                else -> activity.getString(R.string.dac_sheet_state_idle)
            }))
        }
        sheet.setContentView(ScrollView(activity).apply { addView(col) })
        sheet.show()
    }
}
