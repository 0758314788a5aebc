/*
 * Holds one saved server's connection settings and derives its uri scheme and display label;
 * normalizePath strips scheme and host from a URL, leaving the remote path.
 */
package com.pelnevel.player.net

/** 一个已保存的网络服务器。 */
data class NetServer(
    val type: String,
    val host: String,
    val port: Int,
    val user: String,
    val pass: String,
    val startPath: String,
) {
    val scheme: String
        get() = "dacnet-$type"
    val label: String get() = type.uppercase() + "" + host + if (port > 0) ":$port" else ""
}

/** 把起始路径/绝对 URL 归一成远程路径(去掉 scheme://host 部分)。 */
fun normalizePath(raw: String): String {
    var s = raw.trim().replace('\\', '/')
    if (s.contains("://")) { val i = s.indexOf('/', s.indexOf("://") + 3); s = if (i >= 0) s.substring(i) else "" }
    return s.trim(*charArrayOf())
}
