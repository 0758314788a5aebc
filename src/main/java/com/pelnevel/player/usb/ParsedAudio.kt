/*
 * Collects one device's parsed controls, streams, feature units and clock sources and answers
 * queries over them. bestStream scores only usable OUT streams, and pickRate then chooses from
 * that winner's rates alone.
 */
package com.pelnevel.player.usb

/**
 * 一个音频设备解析出的拓扑：控制接口、流、特性单元和时钟源。
 */
data class ParsedAudio(
    val controls: List<AudioControl>,
    val streams: List<AudioStream>,
    val features: List<FeatureUnit>,
    val clocks: List<ClockSource>,
) {
    val isAudio: Boolean get() = controls.isNotEmpty() || streams.isNotEmpty()
    /**
     * This flag and isUac2 can both be true when entries carry different protocols.
     */
    val isUac1: Boolean get() = controls.any { it.protocol == 0 } || streams.any { it.protocol == 0 }
    val isUac2: Boolean get() = controls.any { it.protocol == 0x20 } || streams.any { it.protocol == 0x20 }
    /** 可用的同步 OUT 流（端点为 OUT 且有通道）。 */
    val isoStreams: List<AudioStream> get() = streams.filter { it.usable }

    /** 最优流 = 通道数 2 > 标准率命中数 > 位深。 */
    fun bestStream(): AudioStream? {
        // Example: a stereo 24-bit stream that lists two standard rates scores 1000 + 200 + 24 =
        // 1224, so the stereo bonus outweighs bit depth and up to nine standard-rate hits.
        fun score(s: AudioStream) =
            (if (s.channels == 2) 1000 else 0) +
            s.sampleRates.count { it in STANDARD_RATES } * 100 +
            (if (s.bitResolution in setOf(16, 24, 32)) s.bitResolution else 0)
        // Returns null when no stream is usable, and on equal scores the earliest stream in the
        // list wins.
        return isoStreams.maxByOrNull(::score)
    }

    /** 跨所有流的可用采样率（去重/排序） */
    val allSampleRates: List<Int> get() = streams.flatMap { it.sampleRates }.distinct().sorted()

    /** 选率：优先目标率 → 48000 → 44100 → 首个标准率 → 首个支持率。 */
    fun pickRate(preferred: Int = 48000): Int? {
        val best = bestStream() ?: return null
        val supported = best.sampleRates.filter { it in STANDARD_RATES }
        return when {
            // A preferred rate that the best stream lists is returned even when it is not a
            // standard rate.
            best.sampleRates.contains(preferred) -> preferred
            supported.contains(preferred) -> preferred
            supported.contains(48000) -> 48000
            supported.contains(44100) -> 44100
            // Takes the first standard rate in the stream's own list order, which is not
            // necessarily the lowest.
            supported.isNotEmpty() -> supported.first()
            best.sampleRates.isNotEmpty() -> best.sampleRates.first()
            else -> null
        }
    }

    /** 第一个有音量控制的特性单元。 */
    val featureWithVolume: FeatureUnit? get() = features.firstOrNull { it.hasVolume }
}
