/*
 * Talks WebDAV over OkHttp. Directory listings come from PROPFIND multistatus replies parsed into
 * entries. File reads are Range GETs that start at whatever offset the sequential reader asks for.
 * Every request goes through url() and request(), which pick the scheme and port from the server
 * settings and add Basic auth when a user is set. The shared OkHttp client is the only state kept
 * between calls.
 */
package com.pelnevel.player.net

import android.net.Uri
import android.util.Xml
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.xmlpull.v1.XmlPullParser

/** WebDAV 适配（OkHttp）：PROPFIND 列目录，带 Range 的 GET 随机读；443 端口走 https。 */
class DavNet(private val s: NetServer) : NetClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun url(path: String): String {
        val scheme = if (s.port == 443) "https" else "http"
        val port = if (s.port > 0) ":${s.port}" else ""
        return "$scheme://${s.host}$port" + Uri.encode(path, "/")
    }

    /**
     * Returns the builder unbuilt, so callers can add Depth or Range headers before build().
     */
    private fun request(path: String) = Request.Builder().url(url(path)).apply {
        if (s.user.isNotBlank()) header("Authorization", Credentials.basic(s.user, s.pass))
    }

    private fun propfind(path: String, depth: Int): List<Pair<String, NetEntry>> {
        val body = """<?xml version="1.0" encoding="utf-8"?><propfind xmlns="DAV:"><prop><resourcetype/><getcontentlength/></prop></propfind>"""
        val req = request(path).header("Depth", depth.toString())
            .method("PROPFIND", body.toRequestBody()).build()
        // Only 207 Multi-Status is accepted, and use closes the response on both the success and
        // the throw path.
        client.newCall(req).execute().use { r ->
            if (r.code != 207) throw IOException("WebDAV ${r.code}：$path")
            return parse(r.body!!.string())
        }
    }

    /** multistatus → (href, 这一项)；href 取解码后的路径部分。 */
    private fun parse(xml: String): List<Pair<String, NetEntry>> {
        val out = mutableListOf<Pair<String, NetEntry>>()
        val p = Xml.newPullParser().apply {
            setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
            setInput(xml.reader())
        }
        var href = ""; var dir = false; var size = 0L
        while (p.next() != XmlPullParser.END_DOCUMENT) {
            // With namespace processing on, elements match on the DAV: namespace whatever prefix
            // the server uses. Each response element resets href, dir and size, so values from one
            // entry do not carry into the next.
            if (p.eventType == XmlPullParser.START_TAG && p.namespace == "DAV:") when (p.name) {
                "response" -> { href = ""; dir = false; size = 0 }
                "href" -> href = Uri.parse(p.nextText().trim()).path.orEmpty()
                "collection" -> dir = true
                "getcontentlength" -> size = p.nextText().trim().toLongOrNull() ?: 0
            } else if (p.eventType == XmlPullParser.END_TAG && p.namespace == "DAV:" && p.name == "response") {
                // The trailing slash is dropped before naming, so href /music/a%20b/ decodes to
                // /music/a b and gives the name "a b". A collection's size is forced to 0.
                val h = href.trimEnd('/')
                out += h to NetEntry(h.substringAfterLast('/'), dir, if (dir) 0 else size, h)
            }
        }
        return out
    }

    override fun list(path: String): List<NetEntry> {
        // The root becomes "" here, so the request goes to "/". The filter then drops the root's
        // own entry, whose path is "" and whose name is empty.
        val cur = absPath(path).trimEnd('/')
        // 第一项是目录自己。
        return propfind("$cur/", 1).map { it.second }
            .filter { it.path != cur && it.name.isNotEmpty() && !it.name.startsWith(".") }
            .map { it.copy(path = NetStore.join(cur.ifEmpty { "/" }, it.name)) }
    }

    override fun open(path: String): NetReader {
        val file = absPath(path)
        // A Depth 0 PROPFIND on the file gives its length; getting no entry back means the file is
        // missing.
        val size = propfind(file, 0).firstOrNull()?.second?.size ?: throw IOException("WebDAV 找不到文件：$file")
        return NetStore.sequentialReader(size) { off ->
            val r = client.newCall(request(file).header("Range", "bytes=$off-").build()).execute()
            // A 200 carries the whole file, so it is only usable for a read from offset 0. Any
            // other status closes the response before throwing.
            if (r.code != 206 && !(r.code == 200 && off == 0L)) { r.close(); throw IOException("WebDAV ${r.code}：$file") }
            r.body!!.byteStream()
        }
    }

    override fun close() {}
}
