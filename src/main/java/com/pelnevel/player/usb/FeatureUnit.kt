package com.pelnevel.player.usb

/** 特性单元（音量/静音）。 */
data class FeatureUnit(val id: Int, val sourceId: Int, val hasMute: Boolean, val hasVolume: Boolean, val channels: Int)
