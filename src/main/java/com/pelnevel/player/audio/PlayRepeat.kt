/*
 * Holds the process-wide repeat mode; cycle steps it 0, 2, 1 and returns the new value.
 */
package com.pelnevel.player.audio

/**
 * 循环模式进程单例。cycle 按 0 → 2 → 1 → 0 切换。
 */
object PlayRepeat {
    @Volatile var mode: Int = 0
        private set
    fun cycle(): Int { mode = when (mode) { 0 -> 2; 2 -> 1; else -> 0 }; return mode }
    fun set(value: Int) { mode = value }
}
