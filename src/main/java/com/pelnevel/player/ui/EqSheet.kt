/*
 * Builds the equalizer sheet from the current Eq state; every control calls into Eq as soon as it
 * changes. build() empties and refills the one column. After a preset is applied, the same sheet
 * redraws with that preset's band levels, while show() attaches the column to the dialog only
 * once. When Eq is unavailable, only the title and a notice are shown.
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
import com.pelnevel.player.R
import com.pelnevel.player.audio.Eq

/** 均衡器面板：开关、预设、各频段增益、低音增强与环绕，改动即时生效并由 Eq 保存。 */
class EqSheet(private val activity: Activity) {
    private val sheet = BottomSheetDialog(activity)
    private val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val dp = activity.resources.displayMetrics.density

    fun show() {
        build()
        sheet.setContentView(ScrollView(activity).apply { addView(col) })
        sheet.show()
    }

    private fun build() {
        col.removeAllViews()
        col.addView(text(activity.getString(R.string.equalizer), 18f))
        if (!Eq.available) { col.addView(text(activity.getString(R.string.eq_unavailable), 14f)); return }
        col.addView(MaterialSwitch(activity).apply {
            text = activity.getString(R.string.eq_enable)
            isChecked = Eq.enabled
            setPadding(pad(), pad(), pad(), pad())
            setOnCheckedChangeListener { _, on -> Eq.setEnabled(on) }
        })
        val current = Eq.currentPreset()
        // A negative current preset means none is selected, and the row shows "—".
        col.addView(text(activity.getString(R.string.eq_preset, if (current >= 0) Eq.presetName(current) else "—"), 15f).apply {
            setBackgroundResource(R.drawable.bg_focus)
            isFocusable = true
            setOnClickListener { pickPreset() }
        })
        val range = Eq.bandLevelRange()
        // Band sliders appear only when the level range comes back as a [min, max] pair, and each
        // band's slider spans that range.
        if (range.size == 2) for (band in 0 until Eq.bandCount) {
            col.addView(text("${Eq.bandCenterFreq(band)} Hz", 13f))
            col.addView(slider(range[0], range[1], Eq.bandLevel(band)) { Eq.setBandLevel(band, it) })
        }
        col.addView(text(activity.getString(R.string.eq_bass), 13f))
        // Bass strength, like virtualizer strength below, spans 0 to 1000.
        col.addView(slider(0, 1000, Eq.bassStrength) { Eq.setBass(it) })
        col.addView(text(activity.getString(R.string.eq_virtualizer), 13f))
        col.addView(slider(0, 1000, Eq.virtStrength) { Eq.setVirtualizer(it) })
    }

    private fun pickPreset() {
        val names = (0 until Eq.presetCount()).map { Eq.presetName(it) }
        // Picking a preset applies it and rebuilds the column so the sliders show its levels. A
        // current preset of -1 leaves the list unchecked.
        MaterialAlertDialogBuilder(activity).setTitle(R.string.equalizer)
            .setSingleChoiceItems(names.toTypedArray(), Eq.currentPreset()) { d, i -> Eq.applyPreset(i); d.dismiss(); build() }
            .show()
    }

    private fun slider(from: Int, to: Int, value: Int, onSet: (Int) -> Unit) = Slider(activity).apply {
        valueFrom = from.toFloat()
        valueTo = to.toFloat()
        // The value is clamped because Slider rejects a value outside valueFrom..valueTo. With a
        // range of -1500..1500, a stored 2000 shows as 1500.
        this.value = value.coerceIn(from, to).toFloat()
        // Only user moves are passed on, so setting a slider's value in code does not write back
        // to Eq.
        addOnChangeListener { _, v, fromUser -> if (fromUser) onSet(v.toInt()) }
    }

    private fun text(s: String, size: Float) = TextView(activity).apply {
        text = s
        textSize = size
        setPadding(pad(), pad() / 2, pad(), pad() / 2)
        setTextColor(Colors.attrColor(activity, com.google.android.material.R.attr.colorOnSurface))
    }

    private fun pad() = (16 * dp).toInt()
}
