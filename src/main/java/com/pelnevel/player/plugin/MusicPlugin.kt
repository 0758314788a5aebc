/*
 * Defines the contract a music source plugin implements. Only search and the two-argument resolve
 * must be written, and every other member has a default. The three-argument resolve ignores force
 * and delegates unless overridden. The provides flags and apiVersion let a plugin declare what it
 * supplies and which host interface it targets.
 */
package com.pelnevel.player.plugin

import android.content.Context

interface MusicPlugin {
    val id: String
    val name: String

    /** 插件版本/说明。 */
    val version: String get() = "1.0"
    val description: String get() = ""

    /** 执行关键字搜索。 */
    fun search(keyword: String, page: Int, size: Int, quality: String): List<PluginTrack>

    /** 封面地址,默认 null。 */
    fun cover(track: PluginTrack): String? = null

    /** 补全元数据,默认 null。 */
    fun enrich(track: PluginTrack, quality: String): PluginMeta? = null

    /** 歌词文本,默认 null。 */
    fun lyrics(name: String, artist: String): String? = null

    /** 按歌名/歌手/时长搜索歌词候选,默认空列表。 */
    fun searchLyrics(name: String, artist: String, durationMs: Long): List<PluginLyrics> = emptyList()

    /** 解析播放/下载地址。 */
    fun resolve(track: PluginTrack, quality: String): PluginStream

    /** 声明本插件补全的元数据字段。 */
    fun preferredMetadata(): List<String> = emptyList()

    /** 带 force 的解析;默认忽略 force,直接走上面的 resolve。 */
    fun resolve(track: PluginTrack, quality: String, force: Boolean): PluginStream =
        resolve(track, quality)

    /** 是否提供搜索能力。默认 true。 */
    val providesSearch: Boolean get() = true
    /** 是否提供元数据/封面/歌词补全能力。默认 true。 */
    val providesMetadata: Boolean get() = true

    /** 宿主接口版本,默认 2。 */
    val apiVersion: Int get() = 2

    /**
     * Does nothing by default, and a plugin that needs an Android Context overrides it.
     */
    fun attach(ctx: Context) {}
}
