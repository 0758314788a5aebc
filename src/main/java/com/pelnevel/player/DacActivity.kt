/*
 * Shows a switch for exclusive DAC output and one card for each attached USB device that has an
 * audio-class interface. Every card action goes through withPermission, which runs it only once
 * the permission callback reports true. Probing runs in lifecycleScope and rebuilds the card's
 * body with the supported rates, a clickable current rate that probes again after a rate is
 * picked, and a volume slider when a range is reported. The direct test writes its result into the
 * same status line the probe uses.
 */
package com.pelnevel.player

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.pelnevel.player.audio.DacPlayer
import com.pelnevel.player.audio.DacRoute
import com.pelnevel.player.audio.PlayerHub
import com.pelnevel.player.databinding.ActivityDacBinding
import com.pelnevel.player.prefs.AppPrefs
import com.pelnevel.player.usb.DacSession
import com.pelnevel.player.usb.UacIso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** USB DAC：独占输出开关，以及每个 USB 音频设备一张卡片：探测、采样率、硬件音量与直通测试。 */
class DacActivity : BaseActivity() {

    /** 一次探测的结果；设备打不开时 opened 为 false。 */
    class Probe(
        val opened: Boolean,
        val rates: List<Int> = emptyList(),
        val rate: Int? = null,
        val volumeRange: IntArray? = null,
        val volume: Int? = null,
    )

    private lateinit var binding: ActivityDacBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDacBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = getString(R.string.settings_dac)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.list.addView(MaterialSwitch(this).apply {
            setText(R.string.dac_exclusive)
            isChecked = AppPrefs.dacExclusive(this@DacActivity)
            setPadding(dp(16), dp(8), dp(16), dp(8))
            // Each toggle stores the choice first and then calls DacRoute.reset().
            setOnCheckedChangeListener { _, on -> AppPrefs.setDacExclusive(this@DacActivity, on); DacRoute.reset() }
        })
        val usb = getSystemService(USB_SERVICE) as UsbManager
        // A device counts as audio if any of its interfaces has the audio class, not only the
        // first one.
        val devices = usb.deviceList.values.filter { d -> (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_AUDIO } }
        if (devices.isEmpty()) text(binding.list, getString(R.string.dac_no_device))
        for (device in devices) buildCard(device)
    }

    private fun buildCard(device: UsbDevice) {
        val card = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        binding.list.addView(card)
        // productName can be null; the system device name is shown instead.
        text(card, device.productName ?: device.deviceName, 18f)
        val status = text(card, "")
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        button(card, R.string.dac_probe) { withPermission(status) { probe(device, body, status) } }
        // body is added after the probe button and before the test button, so probe results appear
        // between them.
        card.addView(body)
        button(card, R.string.dac_direct_test) {
            withPermission(status) {
                status.setText(R.string.dac_direct_starting)
                // The coroutine belongs to lifecycleScope and ends with the activity; its result
                // text replaces the starting message.
                lifecycleScope.launch { status.text = directTestResult(this@DacActivity, device) }
            }
        }
    }

    /** USB 权限：已有则直接继续，否则先向系统请求。 */
    private fun withPermission(status: TextView, then: () -> Unit) {
        // The asking text is set first; when permission is already held the callback runs at once,
        // and then() overwrites it straight away.
        status.setText(R.string.dac_permission_asking)
        requestDacPermission { granted -> if (granted) then() else status.setText(R.string.dac_permission_denied) }
    }

    private fun probe(device: UsbDevice, body: LinearLayout, status: TextView) {
        status.setText(R.string.dac_probing)
        lifecycleScope.launch {
            val p = probeDevice(this@DacActivity, device)
            body.removeAllViews()
            status.text = if (p.opened) "" else getString(R.string.dac_open_failed)
            if (!p.opened) return@launch
            // Rates are joined with the default comma-and-space separator; an empty list gives an
            // empty string.
            text(body, getString(R.string.dac_rates, p.rates.joinToString()))
            // A missing current rate is shown as 0; tapping the line picks a new rate and then
            // probes again.
            text(body, getString(R.string.dac_rate_hz, p.rate ?: 0)).apply {
                setBackgroundResource(R.drawable.bg_focus)
                isFocusable = true
                setOnClickListener { pickRate(device, p.rates) { probe(device, body, status) } }
            }
            val range = p.volumeRange
            if (range == null) { text(body, getString(R.string.dac_no_feature_unit)); return@launch }
            // An unknown current volume falls back to the range's second entry, which the slider
            // treats as its top.
            val volume = p.volume ?: range[1]
            val label = text(body, getString(R.string.dac_volume, DacSession.db(volume)))
            body.addView(SeekBar(this@DacActivity).apply {
                // SeekBar progress starts at 0, so values are shifted by the first entry: for
                // range -60..0 and volume -20, max is 60 and progress 40.
                max = range[1] - range[0]
                progress = volume - range[0]
                setOnSeekBarChangeListener(BuildCardSeekListener(label, this@DacActivity, range, device))
            })
        }
    }

    private fun pickRate(device: UsbDevice, rates: List<Int>, then: () -> Unit) {
        MaterialAlertDialogBuilder(this).setTitle(R.string.dac_sheet_rate)
            .setItems(rates.map { "$it Hz" }.toTypedArray()) { _, i ->
                lifecycleScope.launch {
                    val ok = withContext(Dispatchers.IO) { applyRateOk(this@DacActivity, device, rates[i]) }
                    // then() runs whether or not the rate was applied, so the re-probe shows
                    // whatever rate the next probe reads.
                    toast(getString(if (ok) R.string.dac_rate_set else R.string.dac_rate_failed, rates[i]))
                    then()
                }
            }.show()
    }

    /** 打开一次会话，读出采样率、当前采样率与硬件音量，然后关闭。 */
    suspend fun doProbe(device: UsbDevice, exclusive: Boolean): Probe = withContext(Dispatchers.IO) {
        // use closes the session once the fields are read; when open returns null the result is
        // Probe(false) with empty defaults.
        DacSession.open(this@DacActivity, device, exclusive)?.use { s ->
            Probe(true, s.rates, s.samplingRate, s.volumeRange, s.currentVolume)
        } ?: Probe(false)
    }

    fun applyVolume(device: UsbDevice, v: Int) {
        lifecycleScope.launch {
            if (!withContext(Dispatchers.IO) { applyVolumeOk(this@DacActivity, device, v) }) toast(getString(R.string.dac_open_failed))
        }
    }

    /** 用 DacPlayer 把正在播放的曲目直接送进 DAC 约 300 ms，报告流格式与送出的帧数，然后停下。 */
    suspend fun directTest(device: UsbDevice): String {
        // A missing controller, item or local configuration ends here with the no-URL message.
        val uri = PlayerHub.controller?.currentMediaItem?.localConfiguration?.uri?.toString()
            ?: return getString(R.string.dac_stream_nourl)
        return withContext(Dispatchers.IO) {
            // A non-null string from startStreamErr is an error; it is returned inside the failure
            // message and the wait is skipped.
            startStreamErr(this@DacActivity, uri)?.let { return@withContext getString(R.string.dac_direct_failed, it) }
            // The stream runs for 300 ms on the IO thread, and the label and frame count are read
            // before softStop is called.
            Thread.sleep(300)
            val label = DacPlayer.streamLabel
            val frames = UacIso.frames()
            DacPlayer.softStop()
            getString(R.string.dac_direct_done, label, frames)
        }
    }

    private fun text(parent: ViewGroup, s: String, size: Float = 14f) = TextView(this).apply {
        text = s
        textSize = size
        setPadding(dp(16), dp(8), dp(16), dp(8))
        setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
    }.also { parent.addView(it) }

    private fun button(parent: ViewGroup, label: Int, onClick: () -> Unit) =
        parent.addView(MaterialButton(this).apply { setText(label); setOnClickListener { onClick() } })

    /**
     * Truncates toward zero: dp(16) at density 2.75 gives 44.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
