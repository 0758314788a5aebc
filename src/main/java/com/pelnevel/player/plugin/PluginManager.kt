/*
 * Loads plugin .dex/.jar files from the plugins directory through a DexClassLoader, instantiates
 * each entry class and keeps the successful plugins in id-keyed maps, with load errors recorded
 * per file name. refresh rebuilds all of that state. entries and byId call it lazily whenever they
 * see a different application context. entries puts the builtin metadata plugin first, then one
 * row per file; a file that failed gets a synthetic "file:" id. Enabled, active and builtin
 * switches live in SharedPreferences, and import_ and delete change files and then refresh.
 */
package com.pelnevel.player.plugin

import android.content.Context
import android.net.Uri
import com.pelnevel.player.log.AppLog
import dalvik.system.DexClassLoader
import java.io.File
import java.util.zip.ZipFile

/**
 * 插件加载/管理入口。插件是一份 .dex/.jar，把它放进 filesDir/plugins/，
 * 或通过 [import_] 导入，就会在下一次刷新后出现。
 *
 * 入口类：zip 里放一个文本文件 `META-INF/dac-web-player.plugin`，首行写完整类名；
 * 没有该文件则默认找 `com.pelnevel.plugin.Entry`。入口类必须实现 [MusicPlugin]（或
 * [PluginFactory]），可以是 object，也可以是带无参构造函数的 class。
 */
object PluginManager {

    private const val TAG = "plugins"
    private const val PREF = "plugin_prefs"
    private const val KEY_ACTIVE = "active"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_BUILTIN = "builtin_metadata"
    private const val ENTRY_FILE = "META-INF/dac-web-player.plugin"
    private const val DEFAULT_ENTRY = "com.pelnevel.plugin.Entry"

    /** 本应用支持的插件接口版本。 */
    const val API_VERSION = 2

    /** 一行信息：插件 id 或文件名、状态、错误。 */
    data class Entry(
        val id: String,
        val name: String,
        val version: String,
        val description: String,
        val file: String,
        val enabled: Boolean,
        val error: String? = null,
    ) {
        /**
         * An entry is usable only when no error was recorded for it.
         */
        val ok get() = error == null
    }

    /**
     * Insertion order follows the sorted file-name order of refresh, so iteration is stable.
     */
    private val loaded = LinkedHashMap<String, MusicPlugin>()      // id → plugin
    private val fileOf = HashMap<String, String>()                // id → file name
    private var errors = HashMap<String, String>()                 // file name → error
    /**
     * Compared by identity with !==, so any other application context object causes a full reload.
     */
    @Volatile private var initializedFor: Context? = null

    fun dir(ctx: Context): File = File(ctx.filesDir, "plugins").apply { mkdirs() }

    @Synchronized
    fun refresh(ctx: Context) {
        val app = ctx.applicationContext
        initializedFor = app
        // Everything is cleared first, so a file removed from the directory drops out. Empty files
        // and non-files are skipped without an error.
        loaded.clear(); fileOf.clear(); errors = HashMap()
        // Sorting makes duplicate ids deterministic: with a.dex and b.dex both declaring id "x",
        // a.dex loads and b.dex is recorded as a duplicate.
        dir(app).listFiles()?.sortedBy { it.name }?.forEach { f ->
            if (f.isFile && f.length() > 0) runCatching { loadOne(app, f) }
                .onFailure { errors[f.name] = it.message ?: it.javaClass.simpleName
                    AppLog.w(TAG, "load ${f.name} failed", it) }
        }
    }

    private fun loadOne(ctx: Context, f: File) {
        // DexClassLoader 必须有一个"只属于你"的可写目录放优化后的 dex
        val opt = File(ctx.codeCacheDir, "plugin_dex").apply { mkdirs() }
        @Suppress("DEPRECATION")
        val loader = DexClassLoader(f.absolutePath, opt.absolutePath, null, javaClass.classLoader)
        val entry = entryClassName(f) ?: DEFAULT_ENTRY
        // The true argument runs the class's static initialisers while loading.
        val cls = Class.forName(entry, true, loader)
        // 先找 Kotlin object 的 INSTANCE，再退回无参构造
        val obj = runCatching { cls.getField("INSTANCE").get(null) }.getOrNull()
            ?: runCatching { cls.getDeclaredConstructor().newInstance() }.getOrNull()
            ?: error("没有找到插件实例（需要 object 或空构造函数）")
        val plugin: MusicPlugin = when (obj) {
            is MusicPlugin -> obj
            is PluginFactory -> obj.create()
            else -> error("$entry 没有实现 MusicPlugin / PluginFactory")
        }
        // Checks run before registration, so a rejected plugin leaves no trace in loaded or
        // fileOf. Lower apiVersion values are accepted.
        if (plugin.id.isBlank()) error("插件 id 为空")
        if (plugin.apiVersion > API_VERSION)
            error("插件要求接口 v${plugin.apiVersion}，当前应用只支持 v$API_VERSION")
        if (loaded.containsKey(plugin.id)) error("插件 id 重复：${plugin.id}")
        // A throwing attach is swallowed and the plugin is still registered.
        runCatching { plugin.attach(ctx) }
        loaded[plugin.id] = plugin
        fileOf[plugin.id] = f.name
    }

    /**
     * Returns null when the marker file is absent, has only blank lines, or the file is not a
     * readable zip, so the default entry class is tried.
     */
    private fun entryClassName(f: File): String? = runCatching {
        ZipFile(f).use { zip ->
            val e = zip.getEntry(ENTRY_FILE) ?: return@runCatching null
            zip.getInputStream(e).bufferedReader().use { r ->
                r.readLines().firstOrNull { it.isNotBlank() }?.trim()
            }
        }
    }.getOrNull()

    // ———— UI / 播放侧查询 ————

    fun entries(ctx: Context): List<Entry> {
        if (initializedFor !== ctx.applicationContext) refresh(ctx)
        // A null set means nothing was ever saved, which counts every plugin as enabled.
        val enabledSet = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getStringSet(KEY_ENABLED, null)
        val list = ArrayList<Entry>()
        val seen = HashSet<String>()
        val builtin = BuiltinMetadata.get()
        runCatching { builtin.attach(ctx.applicationContext) }
        // The builtin row always comes first, with an empty file name and its own boolean switch.
        list += Entry(builtin.id, builtin.name, builtin.version, builtin.description, "", builtinEnabled(ctx))
        seen += builtin.id
        dir(ctx).listFiles()?.sortedBy { it.name }?.forEach { f ->
            // 用文件名找回它的 id（loaded 里是 id→plugin 映射）
            val id = fileOf.entries.find { it.value == f.name }?.key
            val p = id?.let { loaded[it] }
            // A file with no loaded plugin becomes an error row; if refresh recorded no message
            // for it, "加载失败" is used.
            if (p != null) {
                // 同一 id 只列一次
                if (seen.add(p.id)) list += Entry(p.id, p.name, p.version, p.description, f.name,
                    enabledSet?.contains(p.id) ?: true)
            } else list += Entry("file:${f.name}", f.name, "", "", f.name,
                enabledSet?.contains("file:${f.name}") ?: true,
                errors[f.name]?.takeIf { it.isNotEmpty() } ?: "加载失败")
        }
        return list
    }

    /** 已开启且加载成功的插件。 */
    fun enabledPlugins(ctx: Context): List<MusicPlugin> =
        entries(ctx).filter { it.enabled && it.ok }
            .mapNotNull { byId(ctx, it.id) }

    fun builtinEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(KEY_BUILTIN, true)

    fun setBuiltinEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(KEY_BUILTIN, on).apply()
    }

    fun byId(ctx: Context, id: String?): MusicPlugin? {
        if (id.isNullOrBlank()) return null
        // The builtin plugin skips refresh but is re-attached on every lookup.
        if (id == BuiltinMetadata.ID) return BuiltinMetadata.get().also { runCatching { it.attach(ctx.applicationContext) } }
        if (initializedFor !== ctx.applicationContext) refresh(ctx)
        return loaded[id]
    }

    // ———— 开启 / 绑定 ————

    fun activeId(ctx: Context): String = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_ACTIVE, "") ?: ""

    fun setActive(ctx: Context, id: String) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_ACTIVE, id).apply()
    }

    /** 未设置过视为开启；显式关闭后才算关。 */
    fun isEnabled(ctx: Context, id: String): Boolean {
        val set = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getStringSet(KEY_ENABLED, null) ?: return true
        return id in set
    }

    fun setEnabled(ctx: Context, id: String, on: Boolean) {
        if (id == BuiltinMetadata.ID) { setBuiltinEnabled(ctx, on); return }
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // With no set saved yet every plugin is on, so the first set starts from all of them.
        val cur = sp.getStringSet(KEY_ENABLED, null)?.toMutableSet() ?: loaded.keys.toMutableSet()
        if (on) cur.add(id) else cur.remove(id)
        sp.edit().putStringSet(KEY_ENABLED, cur).apply()
        // Disabling the active plugin also clears the active id.
        if (!on && activeId(ctx) == id) setActive(ctx, "")
    }

    // ———— 导入 / 删除 ————

    /** 从 Uri 复制到插件目录并重扫；返回错误文案（null 成功）。 */
    fun import_(ctx: Context, uri: Uri): String? {
        val raw = uri.lastPathSegment ?: "plugin.dex"
        // Only the text after the last slash is used; an existing file with that name is
        // overwritten.
        val name = raw.substringAfterLast('/')
        val out = File(dir(ctx), name)
        return runCatching {
            ctx.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { input.copyTo(it) }
            } ?: throw IllegalArgumentException("打不开文件")
            refresh(ctx)
            // When refresh recorded an error for the new file, the file is removed and the message
            // returned; otherwise the result is null.
            errors[out.name]?.takeIf { it.isNotEmpty() }?.let { removeAndFail(ctx, out, it) }
        }.fold({ it }, { runCatching { out.delete() }; it.message ?: it.javaClass.simpleName })
    }

    private fun removeAndFail(ctx: Context, f: File, err: String): String {
        runCatching { f.delete() }; refresh(ctx); return err
    }

    /** 删除插件文件；返回错误文案（null 成功）。 */
    fun delete(ctx: Context, entry: Entry): String? {
        if (entry.id == BuiltinMetadata.ID) return "内置插件不能删除，可以关掉"
        val files = mutableListOf<File>()
        when {
            // Error rows map to exactly one file.
            entry.id.startsWith("file:") ->
                files += File(dir(ctx), entry.file)
            else -> {
                fileOf.forEach { (pid, fname) -> if (pid == entry.id) files += File(dir(ctx), fname) }
                dir(ctx).listFiles()?.forEach { f ->
                    if (f.name in errors && f.name.contains(entry.id)) files += f
                }
            }
        }
        // Falls back to the entry's own file when nothing matched.
        if (files.isEmpty()) files += File(dir(ctx), entry.file)
        var err: String? = null
        // Missing files are ignored; only the last failed deletion's message is kept.
        files.distinct().forEach { f -> if (f.exists() && !f.delete()) err = "无权删除 ${f.name}" }
        refresh(ctx)
        return err
    }
}
