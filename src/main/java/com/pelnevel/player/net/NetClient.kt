package com.pelnevel.player.net

/** 一台已连上的网络服务器：列目录、按路径打开随机读。 */
interface NetClient : AutoCloseable {
    fun list(path: String): List<NetEntry>
    fun open(path: String): NetReader
    override fun close()
}

/** 目录里的一项；path 是可再交给 [NetClient.list] / [NetClient.open] 的远程路径。 */
data class NetEntry(val name: String, val dir: Boolean, val size: Long, val path: String)

/** 远程绝对路径：[normalizePath] 之后保证只有一个前导 "/"（FTP / SFTP / WebDAV 用）。 */
internal fun absPath(path: String) = "/" + normalizePath(path).trimStart('/')
