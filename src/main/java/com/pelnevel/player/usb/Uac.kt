/*
 * Reads a USB device's raw configuration descriptor over control transfers and walks it one
 * descriptor at a time. It collects audio control interfaces, streaming alternate settings with
 * their format, sample rates and isochronous endpoint, plus feature units and clock sources.
 * Endpoint and class-specific descriptors that follow an interface descriptor fill per-interface
 * pending state, which flushInterface commits when the next interface descriptor arrives or the
 * buffer ends. describe builds a coarser result from the Android UsbDevice API alone, with no
 * formats, rates, feature units or clocks.
 */
package com.pelnevel.player.usb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

/**
 * Common audio sample rates in Hz, spanning the same 8000..768000 range that RATE_MIN and RATE_MAX
 * enforce.
 */
val STANDARD_RATES = setOf(8000, 11025, 16000, 22050, 24000, 32000, 44100, 48000, 88200, 96000, 176400, 192000, 352800, 384000, 705600, 768000)

/**
 * Minimal USB Audio Class (UAC1/UAC2) descriptor parser. It reads the raw
 * configuration descriptor to find audio control/streaming interfaces,
 * supported sample rates, and the iso endpoint used for streaming.
 */
object Uac {

    // Inclusive bounds applied to every rate read from a format descriptor; rates outside them are
    // dropped, not clamped.
    private const val RATE_MIN = 8000
    private const val RATE_MAX = 768_000

    /** Read the full configuration (with embedded class descriptors) over control requests. */
    fun fetchConfiguration(conn: UsbDeviceConnection): ByteArray? {
        // Standard GET_DESCRIPTOR request: bmRequestType 0x80 is device-to-host, request 6, wValue
        // 0x0200 asks for configuration descriptor index 0; 9 bytes are enough to reach
        // wTotalLength.
        val header = ByteArray(9)
        val n = conn.controlTransfer(0x80, 0x06, 0x0200, 0, header, header.size, 1000)
        if (n < 9) return null
        // wTotalLength, little-endian at bytes 2-3; for example 0x2A, 0x01 gives 298.
        val total = (header[2].toInt() and 0xFF) or ((header[3].toInt() and 0xFF) shl 8)
        if (total < 9 || total > 65535) return null
        val buf = ByteArray(total)
        // Second request for the full length; a short read of at least 9 bytes still returns the
        // whole buffer, whose unread tail stays zero and ends the parse walk at the first zero
        // bLength.
        val got = conn.controlTransfer(0x80, 0x06, 0x0200, 0, buf, buf.size, 3000)
        return if (got >= 9) buf else null
    }

    // Walks descriptors in buffer order; the result depends on interface descriptors preceding the
    // endpoint and class-specific descriptors they own.
    fun parse(config: ByteArray): ParsedAudio {
        val controls = ArrayList<AudioControl>()
        val streams = ArrayList<AudioStream>()
        val features = ArrayList<FeatureUnit>()
        val clocks = ArrayList<ClockSource>()

        var p = 0
        // Skip the configuration descriptor header itself.
        if (config.size > 9 && (config[1].toInt() and 0xFF) == 2) {
            // Starts after the configuration header using its bLength; if byte 1 is not type 2,
            // the walk starts at offset 0.
            p = config[0].toInt() and 0xFF
        }

        // state for the interface alt setting we're walking
        var curIface = -1
        var curAlt = 0
        var curIsAudio = false
        var curSubclass = -1
        var curProtocol = -1
        // Pending values belong to the alternate setting being walked and are reset on every
        // flush, so nothing carries over into the next interface.
        var pendingChannels = 0
        var pendingSubframe = 0
        var pendingBitRes = 0
        var pendingRates = mutableListOf<Int>()
        var pendingEp: IsoEndpoint? = null
        var pendingFu = mutableListOf<FeatureUnit>()
        var pendingClocks = mutableListOf<ClockSource>()

        // Endpoint and class-specific handling checks only curSubclass, so a non-audio interface
        // can still gather pending data; this branch discards it.
        fun flushInterface() {
            if (!curIsAudio) {
                pendingRates = mutableListOf()
                pendingFu = mutableListOf()
                pendingClocks = mutableListOf()
                pendingEp = null; pendingChannels = 0; pendingSubframe = 0; pendingBitRes = 0
                return
            }
            // Subclass 1 is audio control and 2 is audio streaming; any other audio subclass adds
            // no control or stream entry.
            if (curSubclass == 1) controls.add(AudioControl(curIface, curAlt, curProtocol))
            if (curSubclass == 2) {
                streams.add(
                    AudioStream(
                        curIface, curAlt, curProtocol,
                        pendingChannels, pendingBitRes, pendingSubframe,
                        pendingRates.toList(), pendingEp
                    )
                )
            }
            // Feature units and clocks are gathered only while curSubclass is 1, so they come from
            // control interfaces.
            features.addAll(pendingFu)
            clocks.addAll(pendingClocks)
            pendingRates = mutableListOf()
            pendingFu = mutableListOf()
            pendingClocks = mutableListOf()
            pendingEp = null; pendingChannels = 0; pendingSubframe = 0; pendingBitRes = 0
            curIsAudio = false
        }

        // Each descriptor needs at least its bLength and bDescriptorType bytes.
        while (p + 2 <= config.size) {
            val len = config[p].toInt() and 0xFF
            // A length under 2 would stop p from advancing, and an overrunning length would read
            // past the buffer; either ends the walk, and the final flush still commits pending
            // data.
            if (len < 2 || p + len > config.size) break
            val type = config[p + 1].toInt() and 0xFF
            when (type) {
                // Every interface descriptor, including each alternate setting, flushes the
                // previous one, so every alt of a streaming interface becomes its own AudioStream.
                // Offsets: number 2, alternate 3, class 5, subclass 6, protocol 7.
                4 -> { // INTERFACE
                    flushInterface()
                    curIface = readU8(config, p + 2)
                    curAlt = readU8(config, p + 3)
                    val iClass = readU8(config, p + 5)
                    curSubclass = readU8(config, p + 6)
                    curProtocol = readU8(config, p + 7)
                    curIsAudio = iClass == UsbConstants.USB_CLASS_AUDIO
                }
                5 -> { // ENDPOINT
                    // If one alternate setting has several isochronous endpoints, the last one
                    // read replaces earlier ones. Offsets: address 2, attributes 3, raw 16-bit
                    // wMaxPacketSize 4-5, bInterval 6.
                    if (curSubclass == 2) {
                        val attr = readU8(config, p + 3)
                        // transfer type = low 2 bits; 1 = isochronous
                        if ((attr and UsbConstants.USB_ENDPOINT_XFERTYPE_MASK) == UsbConstants.USB_ENDPOINT_XFER_ISOC) {
                            pendingEp = IsoEndpoint(readU8(config, p + 2), readU16(config, p + 4), readU8(config, p + 6))
                        }
                    }
                }
                0x24 -> { // CS_INTERFACE
                    // The subtype code means different things in control and streaming interfaces,
                    // hence the branch on subclass.
                    val sub = readU8(config, p + 2)
                    if (curSubclass == 1) {
                        when (sub) {
                            6 -> { // FEATURE_UNIT
                                val unitId = readU8(config, p + 3)
                                val sourceId = readU8(config, p + 4)
                                // Protocol 32 (0x20) marks UAC2; any other value takes the UAC1
                                // layout.
                                if (curProtocol == 32) {
                                    // UAC2: 4-byte bmaControls entry per logical channel.
                                    val masterControls = readU8(config, p + 5)
                                    // UAC2 layout is 5 header bytes, 4 bytes per channel including
                                    // master, then iFeature; integer division drops the trailing
                                    // byte. Example: len 18 gives 13 / 4 = 3, minus master = 2
                                    // channels.
                                    val ctrlBytes = len - 5 // bytes of BM entries
                                    val channels = maxOf(ctrlBytes / 4 - 1, 0) // minus master channel
                                    // Each control has two bits in the first byte of the master
                                    // entry: mute in bits 0-1, volume in bits 2-3.
                                    pendingFu.add(FeatureUnit(unitId, sourceId, (masterControls and 0x03) != 0, (masterControls and 0x0C) != 0, channels))
                                } else {
                                    // UAC1: bControlSize bytes per logical channel; bmaControls[channels]; index 0 = master.
                                    val ctrlSize = readU8(config, p + 5)
                                    // Bit 0 of the master's first bmaControls byte is mute and bit
                                    // 1 is volume.
                                    val masterControls = readU8(config, p + 6)
                                    // UAC1 layout is 6 header bytes, ctrlSize bytes per channel
                                    // including master, then iFeature. Example: len 13, ctrlSize 2
                                    // gives 6 / 2 = 3, minus master = 2 channels.
                                    val ctrlBytes = len - 7 // bmaControls, without the trailing iFeature byte
                                    // A zero bControlSize is guarded to 0 channels instead of
                                    // dividing by zero.
                                    val channels = if (ctrlSize > 0) maxOf(ctrlBytes / ctrlSize - 1, 0) else 0
                                    pendingFu.add(FeatureUnit(unitId, sourceId, (masterControls and 0x01) != 0, (masterControls and 0x02) != 0, channels))
                                }
                            }
                            10 -> { // CLOCK_SOURCE
                                val id = readU8(config, p + 3)
                                val attrs = readU8(config, p + 4)
                                // Keeps the clock ID and only the low two bits of bmAttributes,
                                // the clock type field.
                                pendingClocks.add(ClockSource(id, attrs and 0x03))
                            }
                        }
                    } else if (curSubclass == 2) {
                        when (sub) {
                            1 -> { // AS_GENERAL
                                // Channel count is read from offset 10 when the descriptor is long enough.
                                if (len >= 11) {
                                    // Offset 10 holds the channel count only in the longer
                                    // descriptor; counts outside 1..8 leave the earlier value, and
                                    // a later format descriptor may still overwrite it.
                                    val ch = readU8(config, p + 10)
                                    if (ch in 1..8) pendingChannels = ch
                                }
                            }
                            2 -> { // AS_FORMAT_TYPE
                                if (len == 6) {
                                    // Short format descriptor: subframe size and bit resolution only.
                                    pendingSubframe = readU8(config, p + 4)
                                    pendingBitRes = readU8(config, p + 5)
                                    if (pendingChannels <= 0) pendingChannels = 2 // unknown, assume stereo
                                } else {
                                    // Only format type 1 is decoded; other types leave the pending
                                    // format and rates untouched.
                                    val fmtType = readU8(config, p + 3)
                                    if (fmtType == 1) {
                                        // Overwrites any count taken from AS_GENERAL.
                                        pendingChannels = readU8(config, p + 4)
                                        pendingSubframe = readU8(config, p + 5)
                                        pendingBitRes = readU8(config, p + 6)
                                        val freqType = readU8(config, p + 7)
                                        // A zero frequency count means a continuous range, and
                                        // only its two ends are recorded, not rates in between.
                                        if (freqType == 0) {
                                            // continuous, min + max
                                            if (curProtocol == 32) {
                                                // UAC2: Samplerate = 4-byte min/max
                                                val lo = readU32(config, p + 8).toInt()
                                                // The UAC2 maximum sits right after the 4-byte
                                                // minimum, at offset 12; the UAC1 branch uses 3-byte
                                                // values at offsets 8 and 11.
                                                val hi = readU32(config, p + 12).toInt()
                                                if (lo in RATE_MIN..RATE_MAX) pendingRates.add(lo)
                                                // A range whose minimum equals its maximum is added
                                                // once; for example 44100..96000 yields [44100,
                                                // 96000].
                                                if (hi in RATE_MIN..RATE_MAX && hi != lo) pendingRates.add(hi)
                                            } else {
                                                val lo = readU24(config, p + 8)
                                                val hi = readU24(config, p + 11)
                                                if (lo in RATE_MIN..RATE_MAX) pendingRates.add(lo)
                                                if (hi in RATE_MIN..RATE_MAX && hi != lo) pendingRates.add(hi)
                                            }
                                        } else {
                                            // discrete rates
                                            val stride = if (curProtocol == 32) 4 else 3
                                            // freqType counts the listed rates. Example: UAC1 with
                                            // 3 rates reads offsets 8, 11 and 14.
                                            for (i in 0 until freqType) {
                                                val off = p + 8 + i * stride
                                                // The bound checked is the end of the whole buffer,
                                                // which stops the loop before reading past it.
                                                if (off + stride - 1 >= config.size) break
                                                val r = if (stride == 4) readU32(config, off).toInt() else readU24(config, off)
                                                // Out-of-range rates are skipped and duplicates are
                                                // kept.
                                                if (r in RATE_MIN..RATE_MAX) pendingRates.add(r)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Unknown descriptor types are skipped by their own length.
            p += len
        }
        // Commits the last interface, which no later interface descriptor would flush.
        flushInterface()
        return ParsedAudio(controls, streams, features, clocks)
    }

    /**
     * API-known fallback metadata for DACs where the raw configuration is not
     * available or cannot be parsed by this minimal descriptor parser.
     */
    fun describe(device: UsbDevice): ParsedAudio {
        // Each UsbInterface from the API is one alternate setting, so the entries match what parse
        // yields per alternate.
        val controls = mutableListOf<AudioControl>()
        val streams = mutableListOf<AudioStream>()
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            if (iface.interfaceClass != UsbConstants.USB_CLASS_AUDIO) continue
            // Protocol defaults to 0 if the getter throws.
            val protocol = runCatching { iface.interfaceProtocol }
                .getOrDefault(0)
            when (iface.interfaceSubclass) {
                1 -> controls += AudioControl(iface.id, iface.alternateSetting, protocol)
                2 -> {
                    // Takes the first isochronous endpoint, unlike parse, which keeps the last
                    // one.
                    var isoEp: IsoEndpoint? = null
                    for (e in 0 until iface.endpointCount) {
                        val ep = iface.getEndpoint(e)
                        if (ep.type == UsbConstants.USB_ENDPOINT_XFER_ISOC) {
                            isoEp = IsoEndpoint(ep.address, ep.maxPacketSize, ep.interval)
                            break
                        }
                    }
                    // Channels, bit resolution, subframe size and rates come only from
                    // class-specific descriptors, which this path does not read, so they stay zero
                    // or empty.
                    streams += AudioStream(
                        iface.id, iface.alternateSetting, protocol,
                        0, 0, 0,
                        emptyList(), isoEp
                    )
                }
            }
        }
        // Feature units and clocks need class-specific descriptors, so both lists are empty.
        return ParsedAudio(controls, streams, emptyList(), emptyList())
    }

    // Returns 0 outside the array, so the wider readers also tolerate truncated descriptors
    // instead of throwing.
    private fun readU8(b: ByteArray, i: Int): Int = if (i in b.indices) (b[i].toInt() and 0xFF) else 0
    private fun readU16(b: ByteArray, i: Int): Int = readU8(b, i) or (readU8(b, i + 1) shl 8)
    private fun readU24(b: ByteArray, i: Int): Int = readU8(b, i) or (readU8(b, i + 1) shl 8) or (readU8(b, i + 2) shl 16)
    // Returns Long to keep the value unsigned; callers' toInt turns values above Int.MAX_VALUE
    // negative, and the rate range check then drops them.
    private fun readU32(b: ByteArray, i: Int): Long =
        (readU8(b, i).toLong()) or (readU8(b, i + 1).toLong() shl 8) or
            (readU8(b, i + 2).toLong() shl 16) or (readU8(b, i + 3).toLong() shl 24)
}
