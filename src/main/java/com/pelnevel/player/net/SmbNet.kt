/*
 * Adapts an SMB share to NetClient through jcifs. One authenticated context is built at
 * construction, and every SmbFile is created against it. Listings are filtered into NetEntry
 * values whose paths are relative to the share root. open wraps a random-access handle whose reads
 * seek before each call. Readers close their own handles, and close shuts the shared context.
 */
package com.pelnevel.player.net

import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import jcifs.smb.SmbRandomAccessFile
import java.util.Properties

/** SMB 适配:base smb://(host)(:port)/ ;ctx 带认证。 */
class SmbNet(private val s: NetServer) : NetClient {
    private val ctx: CIFSContext
    init {
        // Dialect negotiation is bounded by these min and max versions, and DFS referrals are
        // switched off.
        val props = Properties(); props.put("jcifs.smb.client.minVersion", "SMB202")
        props.put("jcifs.smb.client.maxVersion", "SMB311"); props.put("jcifs.smb.client.dfs.disabled", "true")
        val base = BaseContext(PropertyConfiguration(props))
        // Blank user or password becomes null, and the domain is always null.
        ctx = base.withCredentials(NtlmPasswordAuthenticator(null, s.user.ifBlank { null }, s.pass.ifBlank { null }))
    }
    private fun baseUrl(): String {
        val portPart = if (s.port > 0 && s.port != 445) ":${s.port}" else ""
        return "smb://${s.host}$portPart/"
    }
    /**
     * Directory URLs need a trailing slash, and an empty normalized path maps to the share root
     * itself.
     */
    private fun dir(path: String): SmbFile { val p = normalizePath(path); return SmbFile(if (p.isEmpty()) baseUrl() else "${baseUrl()}$p/", ctx) }
    private fun file(path: String): SmbFile { val p = normalizePath(path); return SmbFile("${baseUrl()}$p", ctx) }
    override fun list(path: String): List<NetEntry> {
        val cur = normalizePath(path)
        // A null result from listFiles throws here instead of returning an empty list.
        val kids = dir(path).listFiles()!!
        return kids.mapNotNull { f ->
            val n = f.name.trimEnd('/'); if (n.isEmpty() || n == "." || n == ".." || n.startsWith(".") || n.endsWith("$")) return@mapNotNull null
            val isDir = runCatching { f.isDirectory }.getOrDefault(false)
            // Directories report size 0, and files whose length throws are dropped.
            if (!isDir && runCatching { f.length() }.isFailure) return@mapNotNull null       // 非目录且拿不到长度=无效
            NetEntry(n, isDir, if (isDir) 0 else runCatching { f.length() }.getOrElse { 0 },
                path = if (cur.isEmpty()) n else "$cur/$n")
        }
    }
    override fun open(path: String): NetReader {
        // If the length lookup fails, size is reported as 0.
        val raf = SmbRandomAccessFile(file(path), "r"); val total = runCatching { raf.length() }.getOrElse { 0L }
        return object : NetReader {
            override val size = total
            /**
             * Every call repositions the one shared handle, and the returned count can be less
             * than len.
             */
            override fun readAt(offset: Long, buf: ByteArray, off: Int, len: Int): Int { raf.seek(offset); return raf.read(buf, off, len) }
            override fun close() { runCatching { raf.close() } }
        }
    }
    /**
     * Closes this client's SMB context with its pooled connections. Each reader closes its own handle.
     */
    override fun close() { runCatching { ctx.close() } }
}
