package com.pelnevel.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pelnevel.player.download.DownloadQueue
import host.FileMediaStore
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.CatalogServer

/**
 * Runs the main looper until [done] holds; background work (Dispatchers.IO) gets real time, and the
 * clock moves on with it (loopers of other threads, such as the player's, run their delayed work by it).
 */
fun idleUntil(what: String = "condition", done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** This view and every view below it, parents first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The one view at or below this one whose text holds [text]. */
fun View.withText(text: String): View = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single()

/** A tap on a bar in a scrolling list: down and up at [fraction] of its width. */
fun tap(bar: View, fraction: Float) {
    val x = bar.width * fraction
    val t = SystemClock.uptimeMillis()
    for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, bar.height / 2f, 0))
}

/** A short 16-bit mono PCM WAV with a sine tone. */
fun writeWav(f: File, hz: Int = 440, rate: Int = 8000, ms: Int = 200): File {
    val n = rate * ms / 1000
    RandomAccessFile(f, "rw").use { w ->
        fun le32(v: Int) = w.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun le16(v: Int) = w.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        w.writeBytes("RIFF"); le32(36 + n * 2); w.writeBytes("WAVEfmt "); le32(16); le16(1); le16(1)
        le32(rate); le32(rate * 2); le16(2); le16(16); w.writeBytes("data"); le32(n * 2)
        for (i in 0 until n) le16((sin(2 * PI * hz * i / rate) * 8000).toInt())
    }
    return f
}

/** The stand-in plugin jar the build makes from stubs/plugin. */
fun catalogPluginJar() = File(System.getProperty("catalog.plugin")!!)

/** A plugin file whose entry class is one on the test class path. */
fun pluginJarNaming(f: File, entryClass: String): File {
    ZipOutputStream(f.outputStream()).use { z ->
        z.putNextEntry(ZipEntry("META-INF/dac-web-player.plugin"))
        z.write(entryClass.toByteArray())
        z.closeEntry()
    }
    return f
}

/** The catalogue stand-in over three WAVs in [dir]; the stand-in plugin finds it through catalog.url. */
fun catalogServer(dir: File, quota: Int = 100): CatalogServer {
    writeWav(File(dir, "Ann - Blue Moon.wav"))
    writeWav(File(dir, "Bo - Blue Sky.wav"), hz = 660)
    writeWav(File(dir, "Cy - Red Sun.wav"), hz = 880)
    return CatalogServer(dir, quota).also { System.setProperty("catalog.url", it.url()) }
}

/** Settings → plugins → import, through the system document picker. */
fun importPlugin() {
    val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    settings.findViewById<View>(R.id.rowPlugins).performClick()
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    val pick = shadowOf(settings).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
    shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(catalogPluginJar())))
}

fun MainActivity.searchFor(word: String) {
    b.searchInput.setText(word)
    b.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    idleUntil("search") { b.searchProgress.visibility != View.VISIBLE }
}

/**
 * DownloadQueue, like a process, keeps the first Application it is given; each Robolectric test has an
 * Application of its own, so a test that downloads points the queue at its own.
 */
fun useThisTestsApp() = DownloadQueue::class.java.getDeclaredField("appCtx").run {
    isAccessible = true
    set(DownloadQueue, RuntimeEnvironment.getApplication())
}

fun MainActivity.tapRow(list: RecyclerView, i: Int) {
    list.measure(0, 0); list.layout(0, 0, 1000, 2000)
    list.findViewHolderForAdapterPosition(i)!!.itemView.performClick()
}

/** The mini bar opens the player screen. */
fun MainActivity.openPlayer(): PlayerActivity {
    idleUntil("mini bar") { b.miniBar.visibility == View.VISIBLE }
    b.miniBar.performClick()
    return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(this).nextStartedActivity).setup().get()
}

/** Files put in the MediaStore stand-in's Music/PelneVelPlayer, the first played from the local page. */
fun playFromLocalPage(storage: File, files: Map<String, (File) -> Unit>): PlayerActivity {
    FileMediaStore.root = storage
    val store = Robolectric.setupContentProvider(FileMediaStore::class.java, "media")
    for ((name, write) in files) write(File(storage, "Music/PelneVelPlayer/$name").apply { parentFile!!.mkdirs() })
    store.scan(RuntimeEnvironment.getApplication())
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    main.b.tabLocal.performClick()
    main.b.refreshLocal.performClick()
    idleUntil("scan") { main.b.locals.adapter!!.itemCount == files.size }
    main.tapRow(main.b.locals, 0)
    return main.openPlayer()
}
