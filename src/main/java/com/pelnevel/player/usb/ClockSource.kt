/*
 * Maps a clock source's type code to a display label and a settable flag.
 */
package com.pelnevel.player.usb

/** UAC2 时钟源 entity；settable = 内部可变或可编程。 */
data class ClockSource(val id: Int, val type: Int) {
    /**
     * Any code other than 0, 1 or 2 gets the last label.
     */
    val typeLabel: String get() = when (type) {
        0 -> "外部时钟"
        1 -> "内部固定"
        2 -> "内部可变"
        else -> "内部可编程"
    }
    val settable: Boolean get() = type == 2 || type == 3
}
