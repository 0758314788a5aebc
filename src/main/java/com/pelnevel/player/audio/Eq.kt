/*
 * Keeps one set of platform audio effects, an equalizer plus a bass boost and a virtualizer
 * created on demand, bound to a single audio session, and mirrors their settings into a private
 * preferences file. attach must run first. It records the application context that every save
 * needs and, for a new session id, releases the old effects, builds the equalizer and replays the
 * stored settings through restore. Each setter changes the live effect and then writes
 * preferences. When no equalizer exists, the band and preset getters return 0, "", -1 or an empty
 * array.
 */
package com.pelnevel.player.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer

/**
 * Thin wrapper over the platform Equalizer / BassBoost / Virtualizer audio
 * effects, with settings kept in shared preferences. Every effect call is
 * guarded so a failing call is ignored.
 */
object Eq {

    private const val PREFS = "eq_prefs"
    private const val KEY_PRESET = "preset"
    private const val KEY_LEVELS = "levels"
    private const val KEY_BASS = "bass"
    private const val KEY_VIRT = "virt"
    private const val KEY_ENABLED = "enabled"

    private var equalizer: Equalizer? = null
    private var bass: BassBoost? = null
    private var virtualizer: Virtualizer? = null

    /**
     * Set true only after the Equalizer constructor succeeds, and cleared by release or a failed
     * attach.
     */
    @Volatile var available: Boolean = false
        private set

    /**
     * Defaults to on, so a fresh install restores with effects enabled.
     */
    @Volatile private var enabledState: Boolean = true
    val enabled: Boolean get() = enabledState

    var bassStrength: Int = 0
        private set
    var virtStrength: Int = 0
        private set

    /**
     * Zero means unbound. release resets it, so attaching the same id again rebuilds the effects.
     */
    private var session: Int = 0
    private var appCtx: Context? = null

    /** Bind the effects to a player's audio session. */
    fun attach(ctx: Context, audioSessionId: Int) {
        // Rebinding to the current session is skipped, which avoids tearing down live effects on
        // repeated calls.
        if (audioSessionId <= 0 || audioSessionId == session) return
        appCtx = ctx.applicationContext
        release()
        session = audioSessionId
        runCatching {
            equalizer = Equalizer(0, audioSessionId)
            available = true
            restore(ctx)
        }.onFailure { available = false }
    }

    fun release() {
        runCatching { equalizer?.release() }
        runCatching { bass?.release() }
        runCatching { virtualizer?.release() }
        equalizer = null; bass = null; virtualizer = null
        session = 0
        available = false
    }

    // ---- equalizer bands ----
    val bandCount: Int get() = runCatching { equalizer?.numberOfBands?.toInt() ?: 0 }.getOrDefault(0)
    /** Band center frequency in Hz. */
    fun bandCenterFreq(band: Int): Int = runCatching { (equalizer?.getCenterFreq(band.toShort()) ?: 0) / 1000 }.getOrDefault(0)
    /** [minMb, maxMb] range in millibels for the level slider. */
    fun bandLevelRange(): IntArray = runCatching {
        val r = equalizer?.bandLevelRange ?: return intArrayOf()
        intArrayOf(r[0].toInt(), r[1].toInt())
    }.getOrDefault(intArrayOf())
    fun bandLevel(band: Int): Int = runCatching { (equalizer?.getBandLevel(band.toShort()) ?: 0).toInt() }.getOrDefault(0)
    fun setBandLevel(band: Int, level: Int) {
        runCatching { equalizer?.setBandLevel(band.toShort(), level.toShort()) }
        saveLevels()
    }

    // ---- presets ----
    fun presetCount(): Int = runCatching { equalizer?.numberOfPresets?.toInt() ?: 0 }.getOrDefault(0)
    fun presetName(i: Int): String = runCatching { equalizer?.getPresetName(i.toShort()) ?: "" }.getOrDefault("")
    fun currentPreset(): Int = runCatching { equalizer?.currentPreset?.toInt() ?: -1 }.getOrDefault(-1)
    fun applyPreset(i: Int) {
        runCatching { equalizer?.usePreset(i.toShort()) }
        // Storing the levels the preset produced makes restore replay them, because saveLevels
        // also writes preset -1.
        saveLevels()
        save()
    }

    // ---- on/off + bass/virtual ----
    fun setEnabled(on: Boolean) {
        enabledState = on
        runCatching { equalizer?.enabled = on }
        // The bass and virtualizer stay off at strength 0 even when the master switch is on.
        runCatching { bass?.enabled = on && bassStrength > 0 }
        runCatching { virtualizer?.enabled = on && virtStrength > 0 }
        save()
    }

    fun setBass(strength: Int) {
        // Strength is clamped to the effect's 0..1000 scale, so 1500 becomes 1000 and -5 becomes
        // 0.
        bassStrength = strength.coerceIn(0, 1000)
        runCatching {
            // The effect is built on first use against the session recorded by attach.
            if (bass == null) bass = BassBoost(0, session)
            bass?.setStrength(bassStrength.toShort())
            bass?.enabled = enabledState && bassStrength > 0
        }
        save()
    }

    fun setVirtualizer(strength: Int) {
        virtStrength = strength.coerceIn(0, 1000)
        runCatching {
            if (virtualizer == null) virtualizer = Virtualizer(0, session)
            virtualizer?.setStrength(virtStrength.toShort())
            virtualizer?.enabled = enabledState && virtStrength > 0
        }
        save()
    }

    // ---- persistence ----
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun restore(ctx: Context) {
        val p = prefs(ctx)
        enabledState = p.getBoolean(KEY_ENABLED, true)
        bassStrength = p.getInt(KEY_BASS, 0)
        virtStrength = p.getInt(KEY_VIRT, 0)
        // Restore individual band levels if saved, else fall back to a preset.
        val saved = p.getString(KEY_LEVELS, null)
        // The index in the list is the band number. For "150,x,-200", band 0 gets 150, band 1
        // keeps its level and band 2 gets -200.
        if (!saved.isNullOrBlank()) {
            saved.split(',').forEachIndexed { i, s ->
                s.toIntOrNull()?.let { lvl ->
                    runCatching { equalizer?.setBandLevel(i.toShort(), lvl.toShort()) }
                }
            }
        } else {
            runCatching { equalizer?.usePreset(p.getInt(KEY_PRESET, 0).toShort()) }
        }
        runCatching { equalizer?.enabled = enabledState }
        // Stored strengths of 0 create no effect objects here.
        if (bassStrength > 0) runCatching { if (bass == null) bass = BassBoost(0, session); bass?.setStrength(bassStrength.toShort()); bass?.enabled = enabledState }
        if (virtStrength > 0) runCatching { if (virtualizer == null) virtualizer = Virtualizer(0, session); virtualizer?.setStrength(virtStrength.toShort()); virtualizer?.enabled = enabledState }
    }

    private fun saveLevels() {
        // Nothing is persisted until attach has supplied a context.
        val ctx = appCtx ?: return
        val sb = StringBuilder()
        // Levels are joined in band order, for example "0,300,-150" for three bands.
        for (i in 0 until bandCount) {
            if (i > 0) sb.append(',')
            sb.append(bandLevel(i))
        }
        // Drop the preset index so restore uses the saved levels.
        prefs(ctx).edit().putString(KEY_LEVELS, sb.toString()).putInt(KEY_PRESET, -1).apply()
    }

    /**
     * Only the switch and the two strengths go here. Band levels are written separately by
     * saveLevels.
     */
    private fun save() {
        val ctx = appCtx ?: return
        prefs(ctx).edit()
            .putBoolean(KEY_ENABLED, enabledState)
            .putInt(KEY_BASS, bassStrength)
            .putInt(KEY_VIRT, virtStrength)
            .apply()
    }
}
