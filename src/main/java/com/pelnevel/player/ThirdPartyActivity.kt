/*
 * Shows the open-source license notices for bundled third-party components as a scrollable list of
 * tappable rows. The fixed `components` list is the only data source: `onCreate` inflates the
 * shared About layout, and `buildContent` turns each entry, in list order, into a row under an
 * intro paragraph. Tapping a row opens a dialog with the entry's details and a license policy
 * text. From that dialog the entry's link can be copied to the clipboard.
 */
package com.pelnevel.player

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.pelnevel.player.databinding.ActivityAboutBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/** 第三方组件的开源许可声明页（关于页 → 第三方组件）。 */
class ThirdPartyActivity : BaseActivity() {

    /**
     * One list entry. `url` defaults to the Apache-2.0 license page, so only entries under another
     * license, or with their own project page, pass a fifth argument.
     */
    private data class Component(
        val name: String,
        val version: String,
        val license: String,
        val note: String,
        val url: String = "https://www.apache.org/licenses/LICENSE-2.0",
    )

    /**
     * Assigned in `onCreate` before `buildContent` runs; every view helper below reads
     * `binding.content` through it.
     */
    private lateinit var binding: ActivityAboutBinding

    /**
     * Rows appear in exactly this order, and `note` may contain `\n`, which the dialog message
     * keeps as line breaks.
     */
    private val components = listOf(
        Component("AndroidX（core / appcompat / activity / lifecycle / recyclerview / constraintlayout / documentfile）",
            "1.13.1 / 1.7.0 / 1.8.x / 2.8.6 / 1.3.2 / 2.1.4 / 1.0.1", "Apache-2.0",
            "Google 官方的兼容库与基础组件。"),
        Component("Material Components for Android", "1.12.0", "Apache-2.0",
            "Material 3 控件：卡片、底部弹层、滑块、开关等。"),
        Component("Kotlin Standard Library / kotlinx.coroutines", "2.0.21 / 1.8.1", "Apache-2.0",
            "语言运行时与协程调度。"),
        Component("OkHttp", "4.12.0", "Apache-2.0",
            "HTTP 客户端；插件在自己进程内可自行选用，本应用只用它加载封面与文本资源。"),
        Component("Coil", "2.7.0", "Apache-2.0",
            "图片加载与磁盘缓存（按 MB 上限 LRU）。"),
        Component("AndroidX Media3（ExoPlayer / Session / UI / DataSource / Database）", "1.4.1", "Apache-2.0",
            "播放器内核、媒体会话、通知栏控制与流媒体缓存。"),
        Component("AndroidX DocumentFile", "1.0.1", "Apache-2.0",
            "SAF 下载目录读写。"),
        Component("FFmpeg（libavcodec / libavformat / libavutil / libswresample）", "9.0", "LGPL-2.1-or-later",
            "本地与网络音频文件的解码、标签读取与重采样；以独立 .so 动态加载，未修改源码。\n"
                + "为避开部分电视固件自带的同名库，发布包里的库名为 libdacavc2 / libdacafmts / libdacvut / libdacswresmp。\n"
                + "完整编译选项见仓库 docs/ffmpeg-build.md 与 scripts/build-ffmpeg-android.sh，\n"
                + "许可全文见 assets/licenses/LGPL-2.1.txt。",
            "https://ffmpeg.org/legal.html"),
        Component("jcifs-ng（SMB / SMB2 / SMB3）", "2.1.10", "LGPL-2.1-or-later",
            "连接局域网 SMB 共享、列目录与随机读取文件。\n"
                + "许可全文见 assets/licenses/LGPL-2.1.txt。",
            "https://github.com/AgNO3/jcifs-ng"),
        Component("Apache Commons Net（FTP）", "3.11.1", "Apache-2.0",
            "FTP 客户端的目录列表与断点续读。\n"
                + "许可全文见 assets/licenses/Apache-2.0.txt。",
            "https://commons.apache.org/proper/commons-net/"),
        Component("JSch（SFTP）", "0.2.20", "BSD 3-Clause",
            "SFTP 客户端（会话、目录与按偏移读取）。\n"
                + "许可全文见 assets/licenses/BSD-JSch.txt。",
            "https://github.com/mwiede/jsch"),
        Component("Bouncy Castle Provider", "1.76", "Bouncy Castle License",
            "jcifs-ng 的 NTLM 认证间接依赖。\n"
                + "许可全文见 assets/licenses/Bouncy-Castle.txt。",
            "https://www.bouncycastle.org/licence.html"),
        Component("SLF4J API", "1.7.36", "MIT",
            "jcifs-ng 的日志门面（不绑定具体实现）。\n"
                + "许可全文见 assets/licenses/MIT.txt。",
            "https://www.slf4j.org/license.html"),
        Component("desugar_jdk_libs", "2.1.4", "GPL-2.0 + Classpath Exception",
            "为 minSdk 22 提供 java.util.Base64 等新版核心库 API；只在构建期脱糖、运行期不改变其行为。\n"
                + "许可全文见 assets/licenses/GPL-2.0-with-Classpath-Exception.txt。",
            "https://developer.android.com/studio/write/java8-support-table"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The About layout is reused here, so the title is overwritten to mark this as the
        // third-party page; the back arrow just finishes the activity.
        binding.toolbar.title = getString(R.string.about_third_party_title)
        binding.toolbar.setNavigationOnClickListener { finish() }
        buildContent()
    }

    private fun buildContent() {
        // Clearing first means a repeated call rebuilds the list instead of appending duplicate
        // rows.
        binding.content.removeAllViews()
        // The intro paragraph overrides the helper's default padding, giving top 14dp instead of
        // 4dp to separate it from the toolbar.
        binding.content.addView(paragraph(getString(R.string.about_third_party_note)).also {
            it.setPadding(dp(16), dp(14), dp(16), dp(8))
        })
        for (c in components) componentRow(c)
    }

    private fun paragraph(text: String) = TextView(this).apply {
        this.text = text
        textSize = 12.5f
        setLineSpacing(0f, 1.15f)
        setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
        setPadding(dp(16), dp(4), dp(16), dp(8))
    }

    private fun componentRow(c: Component) {
        // Clickable plus focusable lets the row be chosen by touch or by D-pad/keyboard focus, and
        // the selector background shows the pressed or focused state.
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(10), dp(16), dp(10))
            isClickable = true
            isFocusable = true
            setBackgroundResource(android.R.drawable.list_selector_background)
            setOnClickListener { showComponent(c) }
            addView(TextView(this@ThirdPartyActivity).apply {
                text = c.name
                textSize = 13.5f
                setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurface))
            })
            addView(TextView(this@ThirdPartyActivity).apply {
                // The subtitle joins version and license with a middle dot, e.g. `1.76 · Bouncy
                // Castle License`.
                text = "${c.version} · ${c.license}"
                textSize = 12f
                setTextColor(themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))
            })
        }
        binding.content.addView(box)
    }

    private fun showComponent(c: Component) {
        // Only license strings starting with `LGPL` select the LGPL policy text; every other
        // license, such as `MIT` or `BSD 3-Clause`, gets `about_license_apache`.
        val policy = if (c.license.startsWith("LGPL")) R.string.about_license_lgpl else R.string.about_license_apache
        // Passing a null listener to the positive button makes it only dismiss the dialog, while
        // the neutral button copies `c.url`.
        MaterialAlertDialogBuilder(this)
            .setTitle(c.name)
            .setMessage("版本：${c.version}\n许可证：${c.license}\n\n${c.note}\n\n${getString(policy)}")
            .setPositiveButton(R.string.close, null)
            .setNeutralButton(R.string.about_copy_link) { _, _ -> copy(c.url) }
            .show()
    }

    /**
     * The clip label `link` is the description attached to the clip; the pasted content is the URL
     * text alone.
     */
    private fun copy(text: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("link", text))
        // A short toast confirms the copy, since the clipboard change is otherwise invisible.
        snack(getString(R.string.about_link_copied))
    }

    private fun snack(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Converts dp to pixels and truncates toward zero, e.g. 16dp at density 2.75 gives 44px, and
     * 10dp at density 1.5 gives 15px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
