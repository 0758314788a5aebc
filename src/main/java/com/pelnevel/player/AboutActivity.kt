/*
 * Builds the About page as a vertical run of TextViews, each made and appended by line() in call
 * order: version, package, Android release and SDK level, device, a larger license heading, and a
 * clickable entry that opens ThirdPartyActivity.
 */
package com.pelnevel.player

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.pm.PackageInfoCompat
import com.pelnevel.player.databinding.ActivityAboutBinding

/** 关于：版本、包名、系统与设备，以及第三方组件许可声明的入口。 */
class AboutActivity : BaseActivity() {

    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.title = getString(R.string.settings_about)
        binding.toolbar.setNavigationOnClickListener { finish() }
        // Flags 0 asks for no extra package data; only versionName and the version code are read
        // from it.
        val info = packageManager.getPackageInfo(packageName, 0)
        line(getString(R.string.about_version, info.versionName, PackageInfoCompat.getLongVersionCode(info)))
        line(getString(R.string.about_package, packageName))
        line(getString(R.string.about_android, Build.VERSION.RELEASE, Build.VERSION.SDK_INT))
        line(getString(R.string.about_device, Build.MANUFACTURER, Build.MODEL))
        // line() returns the view it has already added, so the caller can restyle it, here
        // enlarging the heading.
        line(getString(R.string.about_license)).textSize = 16f
        line(getString(R.string.about_open_third_party)).apply {
            setBackgroundResource(R.drawable.bg_focus)
            isFocusable = true
            setTextColor(themeColor(com.google.android.material.R.attr.colorPrimary))
            setOnClickListener { startActivity(Intent(this@AboutActivity, ThirdPartyActivity::class.java)) }
        }
    }

    private fun line(text: String) = TextView(this).apply {
        this.text = text
        val dp = resources.displayMetrics.density
        // Converts dp to pixels: at density 2.0 this is 32 px left and right and 20 px top and
        // bottom.
        setPadding((16 * dp).toInt(), (10 * dp).toInt(), (16 * dp).toInt(), (10 * dp).toInt())
        setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
    }.also { binding.content.addView(it) }
}
