package com.pelnevel.player

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import com.pelnevel.player.audio.DacRoute
import com.pelnevel.player.prefs.AppPrefs
import com.pelnevel.player.ui.Colors

/** 所有页面的基类：套用设置里选的主题色（AppPrefs.themeIndex）与深浅色模式（AppPrefs.nightMode）。 */
open class BaseActivity : AppCompatActivity() {

    /** 建页时套用的主题与深浅色；设置页改过后回到本页即重建。 */
    private var applied = 0 to 0

    override fun onCreate(savedInstanceState: Bundle?) {
        applied = AppPrefs.themeIndex(this) to AppPrefs.nightMode(this)
        delegate.localNightMode = when (AppPrefs.nightMode(this)) {
            AppPrefs.NIGHT_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
            AppPrefs.NIGHT_DARK -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        theme.applyStyle(OVERLAYS[AppPrefs.themeIndex(this)], true)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        if (applied != AppPrefs.themeIndex(this) to AppPrefs.nightMode(this)) recreate()
    }

    // --- xin quyền USB cho DAC ngay khi trình phát đang mở ---
    private val usbPermAction get() = "$packageName.USB_PERMISSION_PLAYER"
    private var usbPermCallback: ((Boolean) -> Unit)? = null
    private var usbPermReceiver: BroadcastReceiver? = null

    /**
     * Reports the result through onResult: false at once when no DAC is attached, true at once
     * when permission is already held, otherwise once the system broadcasts the user's answer. A
     * second call before that answer replaces the stored callback, so the earlier one is never
     * invoked.
     */
    fun requestDacPermission(onResult: (Boolean) -> Unit) {
        val usb = getSystemService(Context.USB_SERVICE) as UsbManager
        val dev = DacRoute.device(this)
        if (dev == null) { onResult(false); return }

        if (usb.hasPermission(dev)) { onResult(true); return }

        usbPermCallback = onResult
        if (usbPermReceiver == null) {
            usbPermReceiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    if (intent.action != usbPermAction) return
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // The receiver is one-shot: it is unregistered before the callback runs, and
                    // the next request registers a fresh one.
                    releaseUsbPerm()
                    usbPermCallback?.invoke(granted)
                    usbPermCallback = null
                }
            }
            // The receiver is not exported, so the PendingIntent below is limited to this package
            // with setPackage for the broadcast to reach it.
            ContextCompat.registerReceiver(
                this, usbPermReceiver, IntentFilter(usbPermAction),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }

        // hệ thống điền kết quả cấp quyền vào intent nên PendingIntent phải mutable
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        // A fixed request code with FLAG_UPDATE_CURRENT means repeated requests reuse one
        // PendingIntent instead of piling up new ones.
        val pi = PendingIntent.getBroadcast(
            this, 7, Intent(usbPermAction).setPackage(packageName), flags,
        )
        usb.requestPermission(dev, pi)
    }

    override fun onDestroy() {
        // The USB receiver is released before the activity is torn down.
        releaseUsbPerm()
        super.onDestroy()
    }

    private fun releaseUsbPerm() {
        // unregisterReceiver throws if the receiver is no longer registered, so failures are
        // ignored here.
        usbPermReceiver?.let { runCatching { unregisterReceiver(it) } }
        usbPermReceiver = null
    }

    fun themeColor(attr: Int): Int = Colors.attrColor(this, attr)

    companion object {
        /** 与 AppPrefs.THEME_* 同序：紫 蓝 绿 橙 青 红。 */
        private val OVERLAYS = intArrayOf(
            R.style.ThemeOverlay_MusicPlayer_Purple, R.style.ThemeOverlay_MusicPlayer_Blue,
            R.style.ThemeOverlay_MusicPlayer_Green, R.style.ThemeOverlay_MusicPlayer_Orange,
            R.style.ThemeOverlay_MusicPlayer_Teal, R.style.ThemeOverlay_MusicPlayer_Red,
        )
    }
}
