package com.pelnevel.player

import android.os.Looper
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds; background work (Dispatchers.IO) gets real time. */
fun idleUntil(what: String = "condition", done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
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
