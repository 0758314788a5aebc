/*
 * Describes one AudioStreaming alternate setting: its format fields, its sample rates and an
 * optional isochronous endpoint.
 */
package com.pelnevel.player.usb

/** 一个 AudioStreaming 接口备用设置 = 一个格式+端点。 */
data class AudioStream(
    val interfaceNumber: Int,
    val alt: Int,
    val protocol: Int,          // 0 = UAC1, 0x20 = UAC2
    val channels: Int,
    val bitResolution: Int,
    val subframeSize: Int,
    val sampleRates: List<Int>,
    val endpoint: IsoEndpoint?,
) {
    /**
     * A stream is usable only with an OUT endpoint and at least one channel.
     */
    val usable: Boolean get() = endpoint != null && endpoint.isOut && channels > 0
}
