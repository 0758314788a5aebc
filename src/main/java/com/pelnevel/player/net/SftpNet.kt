/*
 * Reaches SFTP servers through JSch. One session is connected when the object is built, and
 * listings run on one shared channel under a lock. Each opened file gets its own channel, which
 * reads from the requested offset and is disconnected when its reader closes.
 */
package com.pelnevel.player.net

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSch

/** SFTP 适配（JSch）：一个会话；列目录共用一个通道，每个 reader 各开一个通道按偏移读。 */
class SftpNet(private val s: NetServer) : NetClient {
    private val session = JSch().getSession(s.user, s.host, if (s.port > 0) s.port else 22).apply {
        setPassword(s.pass)
        setConfig("StrictHostKeyChecking", "no")
        connect(10_000)
    }
    private val sftp = channel()

    private fun channel() = (session.openChannel("sftp") as ChannelSftp).apply { connect(10_000) }

    override fun list(path: String): List<NetEntry> = synchronized(sftp) {
        val cur = absPath(path)
        // Dot names, which include . and .., are dropped.
        sftp.ls(cur).map { it as ChannelSftp.LsEntry }
            .filter { !it.filename.startsWith(".") }
            .map { NetEntry(it.filename, it.attrs.isDir, if (it.attrs.isDir) 0 else it.attrs.size, NetStore.join(cur, it.filename)) }
    }

    override fun open(path: String): NetReader {
        val file = absPath(path)
        val ch = channel()
        // A failed stat disconnects the new channel before the error is rethrown.
        val size = runCatching { ch.stat(file).size }.getOrElse { ch.disconnect(); throw it }
        val seq = NetStore.sequentialReader(size) { off -> ch.get(file, null, off) }
        return object : NetReader by seq {
            override fun close() { seq.close(); ch.disconnect() }
        }
    }

    override fun close() { sftp.disconnect(); session.disconnect() }
}
