/*
 * Shows a dialog that searches lyric candidates for one song and lists them one per row.
 * Construction builds the layout and immediately calls load, which runs the provider search off
 * the main thread and then fills the list through addRow. Tapping a row fetches its text and
 * either closes the dialog with it or restores the row. The search and every row fetch run in one
 * scope that onStop cancels.
 */
package com.pelnevel.player.ui

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.pelnevel.player.R
import com.pelnevel.player.plugin.Providers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 歌词搜索弹窗：列出同一首歌的多个歌词候选。
 * 列表忙时加载态，候选行点击后异步拉取该候选正文，成功即关闭并 [onPick]、失败仅刷新该行。
 */
class LyricsSearchSheet(
    private val ctx: Context,
    private val title: String,
    private val artist: String,
    private val durationMs: Long,
    private val onPick: (text: String, source: String) -> Unit,
) : Dialog(ctx) {
    /**
     * Main.immediate keeps every view update on the main thread, and the SupervisorJob means a
     * child that fails does not cancel its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the candidate rows, the busy spinner and the empty message; it is assigned in init
     * before load runs.
     */
    private lateinit var list: LinearLayout

    init {
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(12))
        }
        root.addView(TextView(ctx).apply {
            text = ctx.getString(R.string.lyric_search_title)
            textSize = 16f
            setPadding(dp(24), dp(12), dp(24), dp(6))
            setTextColor(Colors.attrColor(ctx, com.google.android.material.R.attr.colorOnSurface))
        })
        list = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // The scroll area gets a fixed height of 55% of the screen height, e.g. 1320 px on a 2400
        // px tall screen, however few rows there are.
        root.addView(ScrollView(ctx).apply { addView(list) },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (ctx.resources.displayMetrics.heightPixels * 0.55).toInt(),
            ))
        root.setBackgroundResource(R.drawable.bg_dialog)
        setContentView(root)
        window?.apply {
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.CENTER)
            // Width is the smaller of 72% of the screen width and 620 dp; on a 1080 px wide screen
            // at density 3 that is min(777.6, 1860), so 777 px.
            val w = minOf(ctx.resources.displayMetrics.widthPixels * 0.72f,
                (620f * dp(1)))
            setLayout(w.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // load is only called here, so the search runs once per dialog instance.
        load()
    }

    /**
     * Cancelling here stops a search or row fetch still in flight once the dialog stops.
     */
    override fun onStop() { super.onStop(); scope.cancel() }

    private fun load() {
        scope.launch {
            // The spinner goes in first so the list is never blank while the search runs.
            val busy = ProgressBar(ctx).apply { isIndeterminate = true }
            list.addView(busy, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48)))
            // Any exception from the search becomes an empty list, so a failing provider shows the
            // empty message instead of crashing.
            val cands = withContext(Dispatchers.IO) {
                runCatching { Providers.searchLyrics(ctx, title, artist, durationMs) }
                    .getOrDefault(emptyList())
            }
            // Each candidate already carries its text, so the row's fetch just returns it.
            cands.forEach { c ->
                addRow(c.source, c.title, c.artist) { c.text }
            }
            // The spinner is removed only after all rows have been added.
            list.removeView(busy)
            if (cands.isEmpty()) list.addView(TextView(ctx).apply {
                text = ctx.getString(R.string.lyric_search_empty)
                setPadding(dp(24), dp(18), dp(24), dp(18))
                alpha = 0.7f
            })
        }
    }

    // 点击即取该候选正文（失败仅恢复该行，列表不刷新）；成功先关闭再 onPick(正文, 来源)
    private fun addRow(source: String, song: String, rowArtist: String, fetch: suspend () -> String?) {
        // For example source "A", song "B" and a blank artist give "A · B"; a non-blank artist "C"
        // gives "A · B - C".
        val labelText = "$source · $song" + if (rowArtist.isBlank()) "" else " - $rowArtist"
        val row = TextView(ctx).apply {
            text = labelText
            textSize = 15f
            gravity = Gravity.START
            setPadding(dp(24), dp(14), dp(24), dp(14))
            setTextColor(Colors.attrColor(ctx, com.google.android.material.R.attr.colorOnSurface))
            setOnClickListener {
                // Disabling the row blocks repeated taps while its fetch runs, and the trailing
                // ellipsis marks it as loading.
                isEnabled = false
                text = "$labelText …"
                scope.launch {
                    // A thrown exception counts the same as a null result; null or blank text
                    // re-enables the row and restores its label, leaving other rows untouched.
                    val lrc = runCatching { fetch() }.getOrNull()
                    if (!lrc.isNullOrBlank()) {
                        // The dialog is dismissed before onPick receives the text and its source.
                        dismiss(); onPick(lrc, source)
                    } else {
                        isEnabled = true
                        text = labelText
                    }
                }
            }
        }
        list.addView(row)
    }

    /**
     * Converts dp to pixels, truncating toward zero; at density 2.75, dp(8) gives 22.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
}
