/*
 * Reaches FTP servers through Apache Commons Net. One control connection, opened when the object
 * is built, serves listings under a lock. Each opened file gets its own logged-in connection. Its
 * reader restarts transfers with REST at the requested offset and completes each transfer's reply
 * when that stream closes. Closing the reader logs the connection out.
 */
package com.pelnevel.player.net

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

/** FTP 适配（Apache Commons Net）：被动模式、二进制；每个 reader 用自己的连接，断点续读靠 REST。 */
class FtpNet(private val s: NetServer) : NetClient {
    private val ftp = connect()

    private fun connect(): FTPClient = FTPClient().apply {
        controlEncoding = "UTF-8"
        connectTimeout = 10_000
        connect(s.host, if (s.port > 0) s.port else 21)
        // A blank user logs in as anonymous. On refusal, the server's reply is read from the
        // client before it disconnects.
        if (!login(s.user.ifBlank { "anonymous" }, s.pass)) {
            val reply = replyString?.trim()
            runCatching { disconnect() }
            throw IOException("FTP 登录失败：$reply")
        }
        enterLocalPassiveMode()
        setFileType(FTP.BINARY_FILE_TYPE)
    }

    /**
     * All listings share the one control connection, so calls are serialized on it.
     */
    override fun list(path: String): List<NetEntry> = synchronized(ftp) {
        val cur = absPath(path)
        val files = ftp.listFiles(cur) ?: throw IOException("FTP 列目录失败：$cur")
        files.filter { it.name !in setOf(".", "..") && !it.name.startsWith(".") }
            .map { NetEntry(it.name, it.isDirectory, if (it.isDirectory) 0 else it.size, NetStore.join(cur, it.name)) }
    }

    override fun open(path: String): NetReader {
        val file = absPath(path)
        val conn = connect()
        // MLST is tried first. When it returns nothing, a LIST of the path must return exactly one
        // entry.
        val size = conn.mlistFile(file)?.size ?: conn.listFiles(file)?.singleOrNull()?.size
            ?: run { runCatching { conn.disconnect() }; throw IOException("FTP 找不到文件：$file") }
        val seq = NetStore.sequentialReader(size) { off ->
            conn.restartOffset = off
            // The restart offset set just above makes the server begin the transfer there; a null
            // stream means RETR was refused.
            val raw = conn.retrieveFileStream(file) ?: throw IOException("FTP 读取失败：${conn.replyString}")
            // 数据流关掉后要收完控制连接上的应答，下一次 REST/RETR 才能用。
            object : FilterInputStream(raw) {
                override fun close() { super.close(); runCatching { conn.completePendingCommand() } }
            }
        }
        return object : NetReader by seq {
            override fun close() { seq.close(); runCatching { conn.logout(); conn.disconnect() } }
        }
    }

    override fun close() { runCatching { ftp.logout(); ftp.disconnect() } }
}
