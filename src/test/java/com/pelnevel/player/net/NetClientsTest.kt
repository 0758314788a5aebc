/*
 * Runs one connect, list and ranged-read check through NetStore.connect against SMB, FTP, SFTP and
 * WebDAV servers from Servers, each over the same temporary music folder. The last test reads a
 * file through NetDataSource, which serves the URIs NetStore.uriFor makes and hands any other URI
 * to the wrapped DefaultDataSource. tearDown closes the store and the server after every test.
 */
package com.pelnevel.player.net

import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import com.pelnevel.player.writeWav
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NetClientsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    private var stop: AutoCloseable? = null

    @After fun tearDown() { NetStore.close(); stop?.close() }

    /** root/music holds two audio files, a subfolder and a hidden file. */
    private fun root(): File {
        val root = tmp.newFolder("root")
        val music = File(root, "music").apply { mkdirs() }
        writeWav(File(music, "a.wav"), ms = 300)
        // Its tone and length differ from a.wav, so reading the wrong file fails the size and byte
        // checks.
        writeWav(File(music, "b.wav"), hz = 660, ms = 500)
        File(music, "sub").mkdirs()
        // The expected listing is a.wav, b.wav and sub, so this dot file must be left out.
        File(music, ".hidden").writeText("x")
        return root
    }

    /** connect → list the music folder → read one file from an offset. */
    private fun check(type: String, server: Pair<Int, AutoCloseable>, root: File, folder: String) {
        stop = server.second
        val conf = NetServer(type, "127.0.0.1", server.first, Servers.USER, Servers.PASS, folder)
        val client = NetStore.connect(ctx, conf)
        // Sorted by name so the check does not rest on the order each server lists in.
        val items = client.list(folder).sortedBy { it.name }
        val want = File(root, "music/b.wav").readBytes()
        assertEquals(listOf("a.wav", "b.wav", "sub"), items.map { it.name })
        assertEquals(listOf(false, false, true), items.map { it.dir })
        assertEquals(want.size.toLong(), items[1].size)
        client.open(items[1].path).use { r ->
            assertEquals(want.size.toLong(), r.size)
            val buf = ByteArray(200)
            var got = 0
            // readAt may return fewer bytes than asked, so this loops, advancing the file offset
            // and the buffer index together; check fails if a call makes no progress.
            while (got < buf.size) got += r.readAt(1000L + got, buf, got, buf.size - got).also { check(it > 0) }
            assertArrayEquals(want.copyOfRange(1000, 1200), buf)
        }
    }

    /**
     * The SMB path starts with the share name Samba gives the root.
     */
    @Test fun smb() = root().let { check("smb", Servers.samba(it, tmp.newFolder("samba")), it, "share/music") }

    @Test fun ftp() = root().let { check("ftp", Servers.ftp(it), it, "/music") }

    @Test fun sftp() = root().let { check("sftp", Servers.sftp(it, tmp.newFolder("sshd")), it, "/music") }

    @Test fun webdav() = root().let { check("dav", Servers.webdav(it, tmp.newFolder("rclone")), it, "/music") }

    @Test
    fun dataSourceReadsDacnetUrisAndHandsOthersOn() {
        val root = root()
        val server = Servers.ftp(root).also { stop = it.second }
        val conf = NetServer("ftp", "127.0.0.1", server.first, Servers.USER, Servers.PASS, "/music")
        NetStore.connect(ctx, conf)
        val source = NetDataSource.Factory(DefaultDataSource.Factory(ctx)).createDataSource()
        fun readAll(spec: DataSpec): ByteArray {
            val out = ByteArrayOutputStream()
            source.open(spec)
            val buf = ByteArray(4096)
            // A negative count means end of input.
            while (true) { val n = source.read(buf, 0, buf.size); if (n < 0) break; out.write(buf, 0, n) }
            source.close()
            return out.toByteArray()
        }
        val want = File(root, "music/a.wav").readBytes()
        val uri = NetStore.uriFor(conf, "/music/a.wav")
        assertEquals("dacnet-ftp", uri.scheme)
        // Position 100 without a length reads to the end, length 64 reads only the first 64 bytes,
        // and a file URI goes to the wrapped source.
        assertArrayEquals(want.copyOfRange(100, want.size), readAll(DataSpec.Builder().setUri(uri).setPosition(100).build()))
        assertArrayEquals(want.copyOfRange(0, 64), readAll(DataSpec.Builder().setUri(uri).setLength(64).build()))
        assertArrayEquals(want, readAll(DataSpec(Uri.fromFile(File(root, "music/a.wav")))))
    }
}
