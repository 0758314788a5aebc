package com.pelnevel.player.net

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.InputStream

/**
 * Process-wide holder for the current network server config and its open client.
 */
object NetStore {
    private const val PREF = "net_server"
    private const val KEY = "last"

    @Volatile var current: NetServer? = null
        private set

    fun load(ctx: Context): NetServer? {
        // The cached value wins; stored prefs are read only until one loads.
        current?.let { return it }
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        // Malformed JSON or a missing type or host yields null and leaves current unchanged.
        return runCatching {
            val o = JSONObject(raw)
            NetServer(
                o.getString("type"), o.getString("host"), o.optInt("port", 0),
                o.optString("user"), o.optString("pass"), o.optString("path")
            )
        }.getOrNull()?.also { current = it }
    }

    private fun save(ctx: Context, s: NetServer) {
        val o = JSONObject().put("type", s.type).put("host", s.host).put("port", s.port)
            .put("user", s.user).put("pass", s.pass).put("path", s.startPath)
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, o.toString()).apply()
    }

    private const val KEY_KNOWN = "known"

    /** Remember this server's settings, keyed by host. */
    fun remember(ctx: Context, s: NetServer) {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // An unreadable map is treated as empty and is overwritten with only this host.
        val all = runCatching { JSONObject(p.getString(KEY_KNOWN, "{}")) }.getOrDefault(JSONObject())
        // One entry per host, so a second port on the same host replaces the first.
        all.put(s.host, toJson(s))
        p.edit().putString(KEY_KNOWN, all.toString()).apply()
    }

    /** Previously-saved settings for a host, or null. */
    fun knownFor(ctx: Context, host: String): NetServer? {
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val all = runCatching { JSONObject(p.getString(KEY_KNOWN, "{}")) }.getOrDefault(JSONObject())
        val o = all.optJSONObject(host) ?: return null
        return runCatching { fromJson(o) }.getOrNull()
    }

    private fun toJson(s: NetServer) = JSONObject().put("type", s.type).put("host", s.host).put("port", s.port)
        .put("user", s.user).put("pass", s.pass).put("path", s.startPath)
    private fun fromJson(o: JSONObject) = NetServer(o.getString("type"), o.getString("host"), o.optInt("port", 0),
        o.optString("user"), o.optString("pass"), o.optString("path"))

    private val lock = Any()
    @Volatile private var client: NetClient? = null

    /** Reuse the client for the same server, otherwise replace it (closing the old one) and persist config. */
    fun connect(ctx: Context, s: NetServer): NetClient = synchronized(lock) {
        // Reuse only when the config equals the current one and a client is still open.
        if (current == s && client != null) {
            return@synchronized client!!
        }
        // Close failures are ignored so a dead connection cannot block its replacement.
        client?.let { runCatching { it.close() } }
        val created = create(s)
        client = created
        current = s
        save(ctx, s)
        remember(ctx, s)
        created
    }

    fun client(): NetClient? = client

    /**
     * current is kept, so the next connect for the same server builds a new client.
     */
    fun close() = synchronized(lock) { client?.let { runCatching { it.close() } }; client = null }

    /**
     * Any unrecognised type falls back to DavNet.
     */
    fun create(s: NetServer): NetClient = when (s.type) {
        "smb" -> SmbNet(s)
        "sftp" -> SftpNet(s)
        "ftp" -> FtpNet(s)
        else -> DavNet(s)
    }

    /** A URI for this server + path. */
    fun uriFor(s: NetServer, path: String): Uri =
        Uri.Builder().scheme(s.scheme).authority(s.host).path(path).build()

    /**
     * Adapt a forward-only stream function into a [NetReader].
     * One live stream is kept open and only reopened when a read does not continue
     * where the previous one stopped.
     */
    fun sequentialReader(size: Long, open: (Long) -> InputStream): NetReader {
        val fileSize = size
        return object : NetReader {
            override val size = fileSize
            private var stream: InputStream? = null
            private var pos = 0L
            private var lastOff = -1L
            override fun readAt(offset: Long, buf: ByteArray, off: Int, len: Int): Int {
                // Reopen when nothing is open, when the read does not start where the last one
                // ended, or when it moves backwards; each seek costs a fresh open(offset).
                if (stream == null || offset != pos || offset < lastOff) {
                    stream?.let { runCatching { it.close() } }
                    stream = open(offset); pos = offset
                }
                lastOff = offset
                val n = stream!!.read(buf, off, len)
                // Only bytes actually read advance pos, so after a 0 or -1 result a retry at the
                // same offset keeps the stream.
                if (n > 0) pos += n
                return n
            }
            override fun close() { stream?.let { runCatching { it.close() } }; stream = null }
        }
    }

    // Joins a directory and a child name with exactly one separator.
    fun join(dir: String, name: String) = if (dir.endsWith("/")) dir + name else "$dir/$name"
}
