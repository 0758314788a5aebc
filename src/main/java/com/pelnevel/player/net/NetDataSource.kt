/*
 * Feeds the media player. open sends URIs whose scheme starts with dacnet- to a reader from the
 * connected network client, and every other URI to the wrapped upstream source. read and getUri
 * then follow whichever path open chose. pos and left track the byte window of the current open.
 * close clears both paths so the instance can be opened again.
 */
package com.pelnevel.player.net

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.io.IOException

/** 播放器的数据源：dacnet- 开头的 URI 经 [NetStore.client] 读，其余交给上游。 */
@UnstableApi
class NetDataSource(private val upstream: DataSource) : DataSource {

    class Factory(private val upstream: DataSource.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = NetDataSource(upstream.createDataSource())
    }

    private var reader: NetReader? = null
    private var uri: Uri? = null
    private var pos = 0L
    private var left = 0L
    private var delegated = false

    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        if (dataSpec.uri.scheme?.startsWith("dacnet-") != true) {
            delegated = true
            return upstream.open(dataSpec)
        }
        val client = NetStore.client() ?: throw IOException("网络服务器未连接")
        val r = client.open(dataSpec.uri.path ?: "")
        // The reader is stored before the bounds check, so close() still releases it if open
        // throws.
        reader = r
        pos = dataSpec.position
        if (pos > r.size) throw IOException("位置超出文件：$pos > ${r.size}")
        // The window is clamped to the file. With size 1000 and position 200, a length of 900
        // gives 800, and an unset length also gives 800.
        left = if (dataSpec.length != C.LENGTH_UNSET.toLong()) minOf(dataSpec.length, r.size - pos) else r.size - pos
        return left
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (delegated) return upstream.read(buffer, offset, length)
        if (length == 0) return 0
        if (left <= 0) return C.RESULT_END_OF_INPUT
        // A single read never goes past the window that open granted.
        val n = reader!!.readAt(pos, buffer, offset, minOf(length.toLong(), left).toInt())
        if (n <= 0) return C.RESULT_END_OF_INPUT
        pos += n
        left -= n
        return n
    }

    override fun getUri(): Uri? = if (delegated) upstream.uri else uri

    override fun close() {
        if (delegated) upstream.close()
        delegated = false
        reader?.let { runCatching { it.close() } }
        reader = null
        uri = null
    }
}
