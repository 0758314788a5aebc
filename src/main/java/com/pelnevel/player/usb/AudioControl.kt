package com.pelnevel.player.usb

/** 最小模型：只提取枚举/控制所需的几何字段。 */
data class AudioControl(val interfaceNumber: Int, val alt: Int, val protocol: Int)
