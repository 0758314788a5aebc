/*
 * Shows a centered dialog listing the tracks that PlayQueue holds, with the entry at
 * PlayQueue.currentIndex drawn bold in the primary color and tagged as playing. The queue and
 * index are read once, when the sheet is built. init then puts a bold heading into a vertical
 * root, followed by either an empty-queue message or a scrolling list of rows made by row, and
 * calls setupWindow only after the content view is set. Tapping a row closes the sheet and passes
 * that row's position in the read list to onPick.
 */
package com.pelnevel.player.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.pelnevel.player.R
import com.pelnevel.player.audio.PlayQueue
import com.pelnevel.player.model.Track

/**
 * The live Play Queue: a scrollable list of what's loaded, with the current track marked
 * ("Now playing"). Picking a row jumps to it via [onPick].
 */
class QueueSheet(
    context: Context,
    private val onPick: (Int) -> Unit,
) : Dialog(context) {

    /**
     * Converts dp to pixels throughout: at density 2.0, 20dp of padding becomes 40px, and toInt
     * truncates any fraction.
     */
    private val density = context.resources.displayMetrics.density

    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_dialog)
            setPadding((20 * density).toInt(), (20 * density).toInt(), (20 * density).toInt(), (12 * density).toInt())
        }
        root.addView(TextView(context).apply {
            text = context.getString(R.string.play_queue)
            textSize = 20f
            setTypeface(typeface, Typeface.BOLD)
        })

        // Read once at construction, so the highlighted row is the one whose position equals
        // currentIndex; an index outside the list marks no row.
        val items = PlayQueue.snapshot()
        val current = PlayQueue.currentIndex

        // An empty queue shows a message instead of the list. This branch sets the content view
        // itself because buildList is skipped.
        if (items.isEmpty()) {
            root.addView(TextView(context).apply {
                text = context.getString(R.string.queue_playing_empty)
                setPadding(0, (16 * density).toInt(), 0, (16 * density).toInt())
            })
            setContentView(root)
            setupWindow()
        } else {
            buildList(context, root, items, current)
            setupWindow()
        }
    }

    private fun buildList(context: Context, root: LinearLayout, items: List<Track>, current: Int) {
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        // Rows are numbered by their position in items, and that number is what a tap reports to
        // onPick.
        items.forEachIndexed { i, t -> list.addView(row(context, i, t, i == current)) }

        // Cap the scroll area so long queues scroll instead of stretching the sheet off-screen.
        val scrollHeight = (context.resources.displayMetrics.heightPixels * 0.6f).toInt()
            .coerceAtMost((420 * density).toInt())
        val scroll = ScrollView(context).apply { addView(list) }
        // The height is fixed, not a maximum: with heightPixels 1920 and density 2.0 it is
        // min(1152, 840) = 840px even when only a few rows are present.
        root.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, scrollHeight,
        ))
        setContentView(root)
    }

    /**
     * Runs after setContentView in both branches of init.
     */
    private fun setupWindow() {
        val dm = context.resources.displayMetrics
        window?.apply {
            // Clearing the window background leaves bg_dialog on root as the only visible frame.
            setBackgroundDrawableResource(android.R.color.transparent)
            setGravity(Gravity.CENTER)
            // Width is the smaller of 620dp and 72% of the screen: at density 2.625 on a
            // 1080px-wide screen, that is min(1627, 777) = 777px.
            val targetW = (620 * density).toInt()
            val limitW = (dm.widthPixels * 0.72f).toInt()
            setLayout(minOf(targetW, limitW), WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    private fun row(ctx: Context, index: Int, t: Track, isCurrent: Boolean): LinearLayout =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, (12 * density).toInt(), 0, (12 * density).toInt())
            setBackgroundResource(R.drawable.bg_focus)
            isClickable = true
            isFocusable = true
            setOnClickListener {
                // The sheet is dismissed before the callback runs, so onPick fires after the
                // dialog has started closing.
                dismiss()
                onPick(index)
            }
            addView(TextView(ctx).apply {
                text = t.name
                textSize = 15f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                // Colors come from the theme, so the current row follows whatever colorPrimary the
                // context's theme defines.
                setTextColor(if (isCurrent) themeColor(ctx, com.google.android.material.R.attr.colorPrimary)
                else themeColor(ctx, com.google.android.material.R.attr.colorOnSurface))
                if (isCurrent) setTypeface(typeface, Typeface.BOLD)
            })
            // The subtitle falls back to the album when the artist is blank. If both are blank,
            // the current row reads " · " followed by the playing-now text.
            val sub = t.artist.ifBlank { t.album }
            addView(TextView(ctx).apply {
                text = if (isCurrent) "$sub · ${ctx.getString(R.string.playing_now)}" else sub
                textSize = 12f
                alpha = 0.7f
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, (2 * density).toInt(), 0, 0)
            })
        }

    private fun selectableBackground(): Int {
        val tv = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
        return tv.resourceId
    }

    private fun themeColor(ctx: Context, attr: Int): Int {
        val tv = TypedValue()
        // Passing true resolves references, so data holds the final color value rather than a
        // resource id.
        ctx.theme.resolveAttribute(attr, tv, true)
        return tv.data
    }
}
