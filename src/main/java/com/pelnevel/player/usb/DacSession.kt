/*
 * Opens one USB audio DAC at a time and drives it with control transfers on endpoint 0. open
 * parses the configuration descriptor, or falls back to a description built from the device. It
 * then finds or scans for a volume feature unit and a clock source, probes the volume range, and
 * reads the sample rate and rate list before it returns a session. A fair one-permit semaphore is
 * taken in open and given back in close, so each session must be closed before another can open.
 * After open, callers pick a stream with streamFor, which records the stream that the later claim,
 * sample-rate and parameter calls use; they then claim interfaces and set rate and volume. Volume
 * is kept as raw values where 256 equals 1 dB, and volume and clock requests put the entity ID in
 * the high byte of wIndex and the control interface number in the low byte.
 */
package com.pelnevel.player.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import com.pelnevel.player.log.AppLog
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/**
 * 一个已打开的 USB DAC 会话：设备、控制接口、最优音频流与音量单元。
 *
 * 持有 [UsbDeviceConnection]，[close] 时释放接口。
 * 所有控制请求（音量、采样率）走 EP0。
 */
class DacSession private constructor(
    val device: UsbDevice,
    val parsed: ParsedAudio,
    val acInterface: UsbInterface?,
    private var asInterface: UsbInterface?,
    val conn: UsbDeviceConnection,
    /** 调用方请求的独占标志 */
    val exclusive: Boolean,
    /** AS 接口是否 claim 成功 */
    var exclusiveClaimed: Boolean,
    val featureUnit: FeatureUnit?,
    val clock: ClockSource?,
    var volumeRange: IntArray?, // [min, max, res] 原始寄存器值
    var currentVolume: Int?,
    var samplingRate: Int?,
    /** 音量控制通道号（0=Master） */
    var volumeChannel: Int = 0,
    /** 已 claim 上的 AS 接口号 */
    var claimedIfaces: List<Int> = emptyList(),
    /** 完整配置描述符原始字节 */
    val rawConfig: ByteArray? = null,
) : Closeable {

    /**
     * True when the parsed descriptors are UAC2. This selects UAC2 requests (bRequest 1 and RANGE)
     * over the UAC1 GET codes 129..132, and for sample rate it selects clock-source addressing
     * over endpoint addressing.
     */
    val uac2: Boolean get() = parsed.isUac2

    /** 是否接管了控制接口（false 表示 claim 失败，音量走不通） */
    var acClaimed = false

    /** 选中的最优音频输出流 */
    val bestStream: AudioStream? get() = parsed.bestStream()

    /** 输出等时端点（供音频引擎建立流） */
    val isoOut: IsoEndpoint? get() = bestStream?.endpoint

    /** 时钟源标签（#ID + 类型） */
    val clockLabel: String?
        get() = clock?.let { "#${it.id} ${it.typeLabel}" }

    // 连接的 fd（交给音频引擎）
    val fileDescriptor: Int get() = conn.fileDescriptor

    // ---------- 硬件音量（有 FU 才可用；否则走软件音量）----------

    /** 是否检测到可控的硬件音量 */
    val hasHardwareVolume: Boolean get() = volumeRange != null

    /**
     * Interface number of the first parsed control interface, or 0 when none was parsed. It fills
     * the low byte of wIndex in every volume and clock request, so the probes in open and all
     * later requests address the same interface.
     */
    private val ifaceNumber: Int get() = parsed.controls.firstOrNull()?.interfaceNumber ?: 0

    /** 选采样率：preferred 可用则用它，否则标准率中 48k/44.1k 优先，再退到标准率最后一个或首个 */
    fun pickRate(preferred: Int = 48000): Int? {
        // Probed rates win; the descriptor's rate list is used only while rates is still empty.
        val rs = if (rates.isEmpty()) parsed.allSampleRates else rates
        if (rs.isEmpty()) return null
        // Only rates that also appear in STANDARD_RATES are candidates for the 48000 and 44100
        // fallbacks and for std.last(). Since open stores rates sorted ascending, last() is then
        // the highest standard rate.
        val std = rs.filter { it in STANDARD_RATES }
        return when {
            preferred in rs -> preferred
            48000 in std -> 48000
            44100 in std -> 44100
            std.isNotEmpty() -> std.last()
            else -> rs.first()
        }
    }

    /** UAC2：GET RANGE（4 字节 min/max/res），wIndex 高字节为实体 ID。 */
    private fun readRangeUac2(cs: Int, unit: Int, cn: Int): IntArray? {
        // The buffer is larger than the 14 bytes needed: a 2-byte subrange count, then 4-byte min,
        // max and res for the first subrange. Shorter replies are rejected.
        val buf = ByteArray(64)
        // bmRequestType 0xa1 is a class request to an interface, device-to-host. wValue carries
        // the control selector in the high byte and the channel in the low byte.
        if (conn.controlTransfer(0xa1, RANGE, (cs shl 8) or cn, (unit shl 8) or ifaceNumber, buf, 64, TIMEOUT) < 14) return null
        // A subrange count of zero means no range was reported.
        if (((buf[0].toInt() and 0xff) or ((buf[1].toInt() and 0xff) shl 8)) < 1) return null
        fun le32(off: Int): Int = (buf[off].toInt() and 0xff) or ((buf[off + 1].toInt() and 0xff) shl 8) or
            ((buf[off + 2].toInt() and 0xff) shl 16) or ((buf[off + 3].toInt() and 0xff) shl 24)
        val min = le32(2)
        val max = le32(6)
        val res = le32(10)
        // A single fixed value (max equal to min) counts as no usable range, so a clock reporting
        // one rate adds no rates in queryClockRates.
        if (max <= min) return null
        // A zero or negative resolution is replaced by 256.
        return intArrayOf(min, max, if (res <= 0) 256 else res)
    }

    /** UAC2：读 Clock Source 的 RANGE 得出可用采样率；步进在 1..100 时改用标准率过滤。 */
    private fun queryClockRates(): List<Int> {
        // Without a clock source, no extra rates are derived.
        val c = clock ?: return emptyList()
        // Exceptions from the transfer are swallowed and treated like a failed read.
        val r = runCatching { readRangeUac2(CS_SAMPLE_FREQ, c.id, 0) }.getOrNull() ?: return emptyList()
        val min = r[0]
        val max = r[1]
        val step = r[2]
        // With a step of 1..100 Hz, stepping would produce thousands of values, so only the
        // standard rates inside min..max are kept.
        return if (step in 1..100) {
            STANDARD_RATES.filter { it in min..max }
        } else {
            val out = mutableListOf<Int>()
            var rr = min
            // Otherwise rates are stepped from min and capped at 32 entries: min 48000, max 192000
            // and step 48000 give 48000, 96000, 144000, 192000.
            while (rr <= max && out.size < 32) {
                out.add(rr)
                rr += step
            }
            out
        }
    }

    /**
     * 按位深选输出流：优先 2 声道，位深与 subframe 匹配；否则按位深从高到低。
     * [wantRate] > 0 时优先含该采样率的流。
     */
    fun streamFor(depth: Int, wantRate: Int): StreamParams? {
        // Streams not marked usable are never chosen. With no usable stream the result is null and
        // chosen stays as it was.
        val usable = parsed.streams.filter { it.usable }
        if (usable.isEmpty()) return null
        // Stereo streams are preferred; if there are none, all usable streams remain.
        val chans = usable.filter { it.channels == 2 }.ifEmpty { usable }
        // An exact match needs the bit resolution equal to depth and a subframe of depth/8 bytes,
        // at least 2. For example, depth 24 needs 3 bytes and depth 16 needs 2. Without a match,
        // the highest resolution comes first.
        val bitMatch = chans.filter { it.bitResolution == depth && it.subframeSize == maxOf(2, depth / 8) }
            .ifEmpty { chans.sortedByDescending { it.bitResolution } }
        val byRateFirst = if (wantRate > 0) {
            // The rate filter only narrows the list; if no stream lists wantRate, the bit-depth
            // order is kept.
            bitMatch.filter { wantRate in it.sampleRates }.ifEmpty { bitMatch }
        } else bitMatch
        val best = byRateFirst.first()
        // A stream without an endpoint yields null before chosen is updated.
        val endpoint = best.endpoint ?: return null
        // Recording the choice matters: streamParams, claimStream, setSampleRate and
        // readSampleRate all read chosen before falling back to bestStream.
        chosen = best
        AppLog.i("DacSession", "streamFor depth=$depth want=$wantRate -> alt=${best.alt} bits=${best.bitResolution} ch=${best.channels} rates=${best.sampleRates}")
        // bps is the subframe size clamped to 2..4 bytes, while subslotSize keeps the raw value,
        // so a 1-byte subframe reports bps 2 and subslotSize 1.
        return StreamParams(best.interfaceNumber, best.alt, endpoint.address, best.channels,
            best.subframeSize.coerceIn(2, 4), best.sampleRates, endpoint.maxPacket,
            bitResolution = best.bitResolution, subslotSize = best.subframeSize)
    }

    /** 交给音频引擎的输出流参数。 */
    data class StreamParams(
        val iface: Int,
        val alt: Int,
        val endpoint: Int,
        val channels: Int,
        val bps: Int,
        val rates: List<Int>,
        val maxPacket: Int,
        /** 真实量化位深 */
        val bitResolution: Int = 0,
        /** 原始 subframe 字节数 */
        val subslotSize: Int = 0,
    )

    /** [streamFor] 选定的流。 */
    private var chosen: AudioStream? = null

    /**
     * 取出当前输出流的参数。
     * 优先用 [streamFor] 选定的 [chosen]，否则回退 [bestStream]。
     */
    fun streamParams(): StreamParams? {
        // Applies the same clamping as streamFor but does not re-select; an unusable or
        // endpoint-less stream gives null.
        val s = chosen ?: bestStream ?: return null
        val ep = s.endpoint ?: return null
        if (!s.usable) return null
        return StreamParams(s.interfaceNumber, s.alt, ep.address, s.channels,
            s.subframeSize.coerceIn(2, 4), s.sampleRates, ep.maxPacket,
            bitResolution = s.bitResolution, subslotSize = s.subframeSize)
    }

    // ---------- 声明接口 ----------

    /** claimStream 失败原因（供 UI 显示）。 */
    var claimError: String? = null

    /** claim 控制接口（先非强制，失败再 force）；成功后重新探测硬件音量。 */
    fun claimControl(): Boolean {
        // Without a parsed audio control interface nothing can be claimed; after an earlier
        // success, true is returned without another claim.
        val ac = acInterface ?: return false
        if (acClaimed) return true
        // The non-forced claim is tried first. Only if it fails does a forced claim follow, after
        // a 30 ms pause. Exceptions count as failure.
        var ok = runCatching { conn.claimInterface(ac, false) }.getOrDefault(false)
        if (!ok) {
            runCatching { Thread.sleep(30) }
            ok = runCatching { conn.claimInterface(ac, true) }.getOrDefault(false)
        }
        acClaimed = ok
        AppLog.i("DacSession", "claimControl iface=${ac.id} -> $ok")
        // Volume is probed again once the control interface is held; refreshVolume returns at once
        // when a range is already known.
        if (ok) refreshVolume()
        return ok
    }

    /** claim 选定流所在的 AS 接口，并同时 claim 控制接口。返回 AS 接口是否 claim 成功。 */
    fun claimStream(): Boolean {
        // Uses the stream picked by streamFor, else bestStream, so streamFor must run first to
        // claim a specific stream.
        val s = chosen ?: bestStream ?: return false
        var iface = asInterface
        // When no interface object is stored yet, the device interface with the stream's number at
        // alternate setting 0 is used.
        if (iface == null) {
            for (i in 0 until device.interfaceCount) {
                val ui = device.getInterface(i)
                if (ui.id == s.interfaceNumber && ui.alternateSetting == 0) { iface = ui; break }
            }
        }
        val streamIface = iface ?: run {
            claimError = "找不到音频流接口 ${s.interfaceNumber}"
            return false
        }
        // Stored so that close releases this interface.
        asInterface = streamIface
        // Uses the same non-forced-then-forced sequence as claimControl, with a longer 60 ms pause
        // before forcing.
        var ok = runCatching { conn.claimInterface(streamIface, false) }.getOrDefault(false)
        if (!ok) {
            AppLog.w("DacSession", "claim ${streamIface.id} 非强制失败，改用 force claim")
            runCatching { Thread.sleep(60) }
            ok = runCatching { conn.claimInterface(streamIface, true) }.getOrDefault(false)
        }
        AppLog.i("DacSession", "claimStream iface=${streamIface.id} alt=${streamIface.alternateSetting} -> $ok")
        // exclusiveClaimed reflects only the streaming interface, and the id is appended to
        // claimedIfaces on each successful call.
        exclusiveClaimed = ok
        // On failure an earlier claimError is kept; the generic kernel message is set only when no
        // message exists yet.
        if (ok) { claimedIfaces = claimedIfaces + streamIface.id; claimError = null }
        else if (claimError == null) claimError = "内核拒绝交出音频流接口（系统音频正在占用）"
        // 同时拿下控制接口
        val ac = acInterface
        // The control interface is claimed again whether or not the stream claim succeeded, and
        // acClaimed is overwritten with this attempt's result. claimControl, by contrast, returns
        // early once claimed.
        if (ac != null) {
            var acOk = runCatching { conn.claimInterface(ac, false) }.getOrDefault(false)
            if (!acOk) {
                runCatching { Thread.sleep(30) }
                acOk = runCatching { conn.claimInterface(ac, true) }.getOrDefault(false)
            }
            acClaimed = acOk
            AppLog.i("DacSession", "claim AC iface=${ac.id} -> $acOk")
            if (acOk) refreshVolume()
        }
        // The return value ignores the outcome of the control interface claim.
        return ok
    }

    // ---------- 音量读写（control transfer）----------

    /**
     * 一次 GET，返回 2 字节小端（高字节带符号）。bRequest 由 UAC 版本决定（UAC2=1，UAC1=129）。
     * AC 接口号在 wIndex 低字节、实体 ID 在高字节。失败最多重试 3 次。
     */
    private fun read2(cs: Int, code: Int, unit: Int, cn: Int = volumeChannel): Int? {
        // An entity ID of 0 or below means no unit, so no request is sent.
        if (unit <= 0) return null
        val buf = ByteArray(2)
        val req = if (uac2) CUR2 else CUR
        val wValue = (cs shl 8) or cn
        val wIndex = (unit shl 8) or ifaceNumber
        var nrecv = -1
        // Only transport errors (negative results) are retried, up to three tries 8 ms apart. A
        // short reply ends the loop and then fails the length check.
        for (attempt in 0 until 3) {
            nrecv = conn.controlTransfer(0xa1, req, wValue, wIndex, buf, 2, TIMEOUT)
            if (nrecv >= 0) break
            Thread.sleep(8)
        }
        if (nrecv != 2) return null
        // The high byte is not masked, so it is sign-extended: bytes 0x00, 0xF6 give -2560, which
        // is -10 dB.
        return (buf[0].toInt() and 0xff) or (buf[1].toInt() shl 8)
    }

    /** 一次 SET_CUR，写 len 字节小端（默认 2）。 */
    private fun write2(cs: Int, unit: Int, value: Int, cn: Int = volumeChannel, len: Int = 2): Boolean {
        if (unit <= 0) return false
        // The low len bytes are sent, little-endian: -2560 becomes 0x00, 0xF6.
        val data = byteArrayOf((value and 0xff).toByte(), ((value shr 8) and 0xff).toByte())
        val wValue = (cs shl 8) or cn
        val wIndex = (unit shl 8) or ifaceNumber
        // 0x21 is a class request to an interface, host-to-device, and bRequest 1 is SET_CUR.
        // Success requires the device to accept exactly len bytes.
        val n = conn.controlTransfer(0x21, 1, wValue, wIndex, data, len, TIMEOUT)
        return n == len
    }

    /** 设硬件音量（原始 dB*256 寄存器值）：写 cn=0 与各通道，任一成功即算成功。 */
    fun setVolume(value: Int): Boolean {
        val fu = featureUnit ?: return false
        // When probing settled on a numbered channel, each channel 1..n is written first, and cn=0
        // is written afterwards only as an extra.
        if (volumeChannel > 0) {
            // 先逐通道写，有一个成功就再补写 cn=0
            var any = false
            val channels = fu.channels.coerceAtLeast(1)
            // write2 sits before ||, so every channel is written even after one succeeds; swapping
            // the operands would skip the remaining channels.
            for (ch in 1..channels) any = write2(CS_VOLUME, fu.id, value, ch) || any
            // Once any channel took the value, the result of the master write is ignored.
            if (any) { write2(CS_VOLUME, fu.id, value, 0); return true }
        }
        // Reached with volumeChannel 0 or when every channel write failed: the master is written
        // first, then every channel. The result is true if any single write succeeded.
        var ok = write2(CS_VOLUME, fu.id, value, 0)
        val channels = fu.channels.coerceAtLeast(1)
        for (ch in 1..channels) ok = write2(CS_VOLUME, fu.id, value, ch) || ok
        return ok
    }

    /** 静音 / 取消静音（仅当探测到 MUTE）。 */
    fun setMute(on: Boolean): Boolean {
        val fu = featureUnit ?: return false
        if (!fu.hasMute) return false
        return write2(CS_MUTE, fu.id, if (on) 1 else 0, len = 1) // mute takes one byte
    }

    /** 读当前实际音量。 */
    fun readVolume(): Int? {
        val fu = featureUnit ?: return null
        // Reads on volumeChannel using read2's sign-extended 2-byte decode.
        return read2(CS_VOLUME, CUR, fu.id)
    }

    /** 尚无硬件音量时重新探测音量单元、通道与范围。 */
    fun refreshVolume(): Boolean {
        // A known range short-circuits, so repeated claims send no probe transfers.
        if (hasHardwareVolume) return true
        // When the descriptor gave no feature unit, unit IDs are scanned.
        val fu = featureUnit ?: scanFeature(conn, ifaceNumber, uac2) ?: return false
        val probe = probeVolume(conn, ifaceNumber, fu, uac2) ?: return false
        // probe holds [channel, min, max, res, current], in the order that probeVolume returns
        // them.
        volumeChannel = probe[0]
        volumeRange = intArrayOf(probe[1], probe[2], if (probe[3] <= 0) 256 else probe[3])
        currentVolume = probe[4]
        AppLog.i("DacSession", "refreshVolume cn=${probe[0]} range=${volumeRange?.toList()} ac=$acClaimed")
        // Updates the companion flag that open and probeHardwareVolume also set.
        lastHasHardwareVolume = true
        return true
    }

    /**
     * UI 滑杆 0..100 → 设硬件音量。
     * 按 Range 的 min/max/res 把百分比换成对齐到 res 的原始值，写后回读；偏差超过 2 档视为失败。
     */
    fun setVolumePercent(percent: Int): Boolean {
        // With no known range or no feature unit, hardware volume is unavailable and nothing is
        // written.
        val range = volumeRange ?: return false
        if (featureUnit == null) return false
        val min = range[0]
        val max = range[1]
        val res = range[2].takeIf { it > 0 } ?: 256
        val p = percent.coerceIn(0, 100)
        // The fraction is computed in Long so that a wide range times 100 cannot overflow Int.
        // With min -12800, max 0, res 256 and p 33: target = -12800 + 4224 = -8576.
        val target = min + ((max - min).toLong() * p / 100L).toInt()
        // Snapping rounds down toward min in res steps: 4224 / 256 = 16, and 16 * 256 = 4096, so
        // snapped = -8704, which is -34.0 dB.
        val snapped = if (res > 1) ((target - min) / res * res + min) else target
        val writeOk = setVolume(snapped)
        val back = if (writeOk) readVolume() else null
        // If the read-back fails, drift counts as 0 and the write result alone decides.
        val drift = back?.let { abs(it - snapped) } ?: 0
        // A read-back within two resolution steps (512 when res is 256) is accepted.
        val ok = writeOk && drift <= res * 2
        // currentVolume changes only on success, and it holds the snapped value rather than the
        // read-back.
        if (ok) currentVolume = snapped
        AppLog.i("DacSession", "setVolumePercent p=$p v=$snapped db=${db(snapped)} ch=$volumeChannel write=$writeOk back=$back ok=$ok")
        return ok
    }

    // ---------- 采样率 ----------

    /** UAC2 写时钟源 SAM_FREQ（4 字节）；否则写端点 SAMPLING_FREQ（3 字节）。 */
    fun setSampleRate(hz: Int): Boolean {
        val c = clock
        // The clock path needs both UAC2 and a known clock; otherwise the endpoint request is
        // used, even on UAC2 without a clock.
        return if (uac2 && c != null) {
            // The rate is sent as 4 bytes little-endian: 44100 (0x0000AC44) becomes 0x44, 0xAC,
            // 0x00, 0x00.
            val data = byteArrayOf(
                (hz and 0xff).toByte(), ((hz shr 8) and 0xff).toByte(),
                ((hz shr 16) and 0xff).toByte(), ((hz shr 24) and 0xff).toByte(),
            )
            // wValue is the sample-frequency selector with channel 0; wIndex has the clock ID in
            // the high byte and the control interface in the low byte.
            val rc = conn.controlTransfer(0x21, CUR2, CS_SAMPLE_FREQ shl 8, (c.id shl 8) or ifaceNumber, data, 4, TIMEOUT)
            lastClockRc = rc
            // The read-back is only logged; success is judged by rc == 4 alone.
            val actual = readSampleRate()
            AppLog.i("DacSession", "setSampleRate($hz) rc=$rc clock=#${c.id} iface=$ifaceNumber readback=$actual")
            rc == 4
        } else run {
            // When no stream or endpoint exists, this return exits setSampleRate with false.
            val s = chosen ?: bestStream ?: return false
            val ep = s.endpoint ?: return false
            val data = byteArrayOf(
                (hz and 0xff).toByte(),
                ((hz shr 8) and 0xff).toByte(),
                ((hz shr 16) and 0xff).toByte(),
            )
            // 0x0100 puts selector 1 in the high byte. 0x22 is a class request to an endpoint,
            // host-to-device; wIndex holds the endpoint address ORed with the interface number
            // shifted into the high byte.
            val wValue = 0x0100
            val wIndex = ep.address or (s.interfaceNumber shl 8)
            conn.controlTransfer(0x22, 0x01, wValue, wIndex, data, 3, TIMEOUT) == 3
        }
    }

    /** 最近一次写时钟采样率的返回值。 */
    var lastClockRc = -1

    /** 读当前采样率（写后回读校验用）。 */
    fun readSampleRate(): Int? {
        val c = clock
        // Mirrors setSampleRate: the clock is read only on UAC2 with a known clock, as a 4-byte
        // little-endian value, and any length other than 4 gives null.
        return if (uac2 && c != null) {
            val buf = ByteArray(4)
            val n = conn.controlTransfer(0xa1, CUR2, CS_SAMPLE_FREQ shl 8, (c.id shl 8) or ifaceNumber, buf, 4, TIMEOUT)
            if (n != 4) null else (buf[0].toInt() and 0xff) or ((buf[1].toInt() and 0xff) shl 8) or ((buf[2].toInt() and 0xff) shl 16) or ((buf[3].toInt() and 0xff) shl 24)
        } else run {
            val s = chosen ?: bestStream ?: return null
            val ep = s.endpoint ?: return null
            val buf = ByteArray(3)
            val wValue = 0x0100
            val wIndex = ep.address or (s.interfaceNumber shl 8)
            // 0xA2 with CUR (0x81) is GET_CUR on the endpoint.
            val n = conn.controlTransfer(0xA2, CUR, wValue, wIndex, buf, 3, TIMEOUT)
            // The 3 bytes are decoded little-endian: 0x44, 0xAC, 0x00 gives 44100.
            if (n != 3) null else (buf[0].toInt() and 0xff) or ((buf[1].toInt() and 0xff) shl 8) or ((buf[2].toInt() and 0xff) shl 16)
        }
    }

    /** 探测到的可用采样率。 */
    var rates: List<Int> = emptyList()

    override fun close() {
        // The closed flag keeps a second close from releasing GATE twice, which would let two
        // sessions hold it at once.
        if (closed) return
        closed = true
        // Each step is wrapped separately, so a failing release does not stop the connection close
        // or the GATE release.
        runCatching { asInterface?.let { conn.releaseInterface(it) } }
        runCatching { acInterface?.let { conn.releaseInterface(it) } }
        runCatching { conn.close() }
        // 归还 open() 时拿到的 GATE
        runCatching { GATE.release() }
    }

    private var closed = false

    companion object {
        /**
         * For bRequest, 1 is the UAC2 CUR request and 2 is RANGE; 129 to 132 are the UAC1 GET_CUR,
         * GET_MIN, GET_MAX and GET_RES codes.
         */
        private const val CUR2 = 1
        /**
         * Control selectors go in the high byte of wValue: volume is 2, and mute and sample
         * frequency are both 1.
         */
        private const val CS_VOLUME = 2
        private const val CS_MUTE = 1
        private const val MIN = 130
        private const val MAX = 131
        private const val RES = 132
        private const val CS_SAMPLE_FREQ = 1
        /**
         * Per-transfer timeout in milliseconds, passed to every controlTransfer.
         */
        private const val TIMEOUT = 800
        private const val CUR = 129
        private const val RANGE = 2
        val COMMON_RATES = listOf(44100, 48000, 88200, 96000, 176400, 192000)

        /** 同一时刻只允许 1 个 USB 会话存活：open 时获取，close 时释放。 */
        private val GATE = Semaphore(1, true)

        /** 打开第一个带音频类接口的设备，探测是否有硬件音量，之后关闭会话。 */
        fun probeHardwareVolume(ctx: Context): Boolean {
            // Returns false when there is no USB service or no audio-class device, or when open
            // fails, for example without permission or when GATE is not freed within 1200 ms.
            val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return false
            val dev = mgr.deviceList.values.firstOrNull { dev -> (0 until dev.interfaceCount).any { dev.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_AUDIO } } ?: return false
            // The session is closed in finally, which also returns GATE.
            val session = open(ctx, dev) ?: return false
            return try {
                session.hasHardwareVolume
            } finally {
                session.close()
            }
        }

        /** 上次硬件音量探测结果；null=未探测过。 */
        @Volatile var lastHasHardwareVolume: Boolean? = null

        /** 诊断：最近一次音量探测结果。 */
        @Volatile var lastVolumeProbe: String = ""

        /**
         * 打开设备：需已有权限并拿到 GATE；解析配置描述符（失败或非音频时退回 [Uac.describe]），
         * 探测音量单元与时钟源，读出当前采样率与可用采样率。
         *
         * @return 会话；无权限、GATE 被占、打不开或非音频设备时为 null。
         */
        fun open(ctx: Context, device: UsbDevice, exclusive: Boolean = false): DacSession? {
            val mgr = ctx.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
            // Permission is checked before GATE, so a missing permission never holds the
            // semaphore.
            if (!mgr.hasPermission(device)) return null
            // Waits up to 1200 ms for a previous session to close; an interrupt is caught and
            // treated as not acquired.
            val got = runCatching {
                GATE.tryAcquire(1200, TimeUnit.MILLISECONDS)
            }.getOrDefault(false)
            if (!got) {
                AppLog.w("DacSession", "另一个 USB 会话还在，放弃打开（避免并发 claim）")
                return null
            }
            val conn = mgr.openDevice(device)
            // Every early return from here on must release GATE itself, because no session exists
            // yet to release it in close.
            if (conn == null) { GATE.release(); return null }

            // Descriptor parsing is preferred. If fetching or parsing throws or the result is not
            // audio, the description built from the UsbDevice is used.
            val raw = runCatching { Uac.fetchConfiguration(conn) }.getOrNull()
            val audio = runCatching { raw?.let { Uac.parse(it) } }.getOrNull()?.takeIf { it.isAudio }
                ?: runCatching { Uac.describe(device) }.getOrNull()
            if (audio == null || !audio.isAudio) {
                runCatching { conn.close() }
                GATE.release()
                return null
            }

            // Audio class with subclass 1 selects the audio control interface, which claimControl
            // later claims.
            val acIface = (0 until device.interfaceCount)
                .map { device.getInterface(it) }
                .firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_AUDIO && it.interfaceSubclass == 1 }

            val claimed = mutableListOf<Int>()
            var fu: FeatureUnit? = audio.featureWithVolume
            val parsedClock = audio.clocks.firstOrNull()
            val iface = audio.controls.firstOrNull()?.interfaceNumber ?: 0

            // When no feature unit with volume was parsed, unit IDs 2..14 are scanned.
            if (fu == null) {
                fu = scanFeature(conn, iface, audio.isUac2)
                AppLog.w("DacSession", "描述符里没有带音量的 FEATURE_UNIT，试探结果=${fu?.id}")
            }
            // A parsed clock is used as it is; otherwise unit IDs 1..14 are tried.
            val clock = parsedClock ?: scanClock(conn, iface, audio.isUac2)

            var vResultCn = 0
            var vResultRange: IntArray? = null
            var vResultCur: Int? = null
            // The range stays null when there is no unit or the probe fails, which leaves
            // hasHardwareVolume false.
            if (fu != null) {
                val r = probeVolume(conn, iface, fu, audio.isUac2)
                if (r != null) {
                    vResultCn = r[0]
                    // Follows the probe layout [channel, min, max, res, cur], with a non-positive
                    // res replaced by 256.
                    vResultRange = intArrayOf(r[1], r[2], if (r[3] <= 0) 256 else r[3])
                    vResultCur = r[4]
                }
                AppLog.i("DacSession", "volume fu=${fu.id} ch=${fu.channels} cn=$vResultCn range=${vResultRange?.toList()} cur=$vResultCur")
            }
            // The companion flag records every open's result, including sessions without hardware
            // volume.
            lastHasHardwareVolume = vResultRange != null

            // The session starts with no streaming interface, exclusiveClaimed false and claimed
            // empty; claimStream fills these later.
            val session = DacSession(device, audio, acIface, null, conn, exclusive, false,
                fu, clock, vResultRange, vResultCur, null, volumeChannel = vResultCn, claimedIfaces = claimed, rawConfig = raw)

            // Read after construction because readSampleRate uses the session's clock and stream;
            // a failure leaves the rate null.
            session.samplingRate = runCatching { session.readSampleRate() }.getOrNull()
            // 描述符中的采样率与时钟源 RANGE 得到的采样率合并去重排序
            session.rates = runCatching {
                (audio.allSampleRates + session.queryClockRates()).distinct().sorted()
            }.getOrDefault(audio.allSampleRates)
            AppLog.i("DacSession", "rates=${session.rates}")
            return session
        }

        /** 描述符里没有音量 FU 时，按 ID 2..14 试读 cn=0 的音量范围。 */
        private fun scanFeature(conn: UsbDeviceConnection, iface: Int, uac2: Boolean = true): FeatureUnit? {
            // Tries unit IDs 2..14 at channel 0 and returns the first unit whose range has max
            // above min.
            for (uid in 2..14) {
                val r = if (uac2) readRangeUac2(conn, iface, uid, 0)
                        else readRangeUac1(conn, iface, uid, 0)
                if (r != null && r[1] > r[0]) return FeatureUnit(uid, -1, false, true, 0)
            }
            return null
        }

        /** 解析器漏掉的时钟源：按 ID 1..14 读当前采样率，落在 8k..768k 即认作时钟源。 */
        private fun scanClock(conn: UsbDeviceConnection, iface: Int, uac2: Boolean = true): ClockSource? {
            // UAC1 uses GET_CUR 129 and UAC2 uses CUR 1 for the same 4-byte sample-frequency read.
            val req = if (uac2) CUR2 else CUR
            for (uid in 1..14) {
                val buf = ByteArray(4)
                val n = conn.controlTransfer(0xa1, req, CS_SAMPLE_FREQ shl 8,
                    (uid shl 8) or iface, buf, 4, TIMEOUT)
                if (n != 4) continue
                val hz = (buf[0].toInt() and 0xff) or ((buf[1].toInt() and 0xff) shl 8) or
                    ((buf[2].toInt() and 0xff) shl 16) or ((buf[3].toInt() and 0xff) shl 24)
                // Any ID that answers with 4 bytes in 8000..768000 Hz is accepted; replies of any
                // other length are skipped.
                if (hz in 8000..768000) return ClockSource(uid, 2)
            }
            return null
        }

        /**
         * 依次试通道 1..n（n 至少 2、至多 8），最后试 cn=0，取第一个 max > min 的音量范围。
         * 返回 [cn, min, max, res, cur]；全部失败返回 null。
         */
        private fun probeVolume(conn: UsbDeviceConnection, iface: Int, fu: FeatureUnit, uac2: Boolean): IntArray? {
            val cnTry = ArrayList<Int>()
            // The channel count is clamped to 0..8 and then raised to at least 2, so 1 gives [1,
            // 2, 0], 6 gives [1..6, 0] and 12 gives [1..8, 0].
            for (ch in 1..fu.channels.coerceIn(0, 8).coerceAtLeast(2)) cnTry.add(ch)
            cnTry.add(0)
            val sb = StringBuilder()
            for (ch in cnTry) {
                // Reset for each channel so the diagnostic string shows this attempt's return
                // code.
                lastRangeRc = 0
                val r = if (uac2) readRangeUac2(conn, iface, fu.id, ch)
                        else readRangeUac1(conn, iface, fu.id, ch)
                if (r != null) {
                    // A range with max not above min is noted and skipped rather than returned.
                    if (r[1] <= r[0]) { sb.append("cn${ch}:range=${r[0]}..${r[1]} "); continue }
                    val res = if (r[2] <= 0) 256 else r[2]
                    // The current value falls back to max when it cannot be read.
                    val cur = readWordSigned(conn, iface, CS_VOLUME,
                        if (uac2) CUR2 else CUR, fu.id, ch) ?: r[1]
                    lastVolumeProbe = "cn=$ch min=${r[0]} max=${r[1]} res=$res"
                    return intArrayOf(ch, r[0], r[1], res, cur)
                }
                sb.append("cn${ch}:rc=$lastRangeRc ")
            }
            // A summary of every tried channel is kept for diagnostics.
            lastVolumeProbe = "全部失败 $sb"
            return null
        }

        /** 最近一次范围读取的返回码（诊断用）。 */
        private var lastRangeRc = 0

        /** UAC1：GET_MIN/GET_MAX/GET_RES 读音量范围。 */
        private fun readRangeUac1(conn: UsbDeviceConnection, iface: Int, fu: Int, ch: Int): IntArray? {
            val min = readWordSigned(conn, iface, CS_VOLUME, MIN, fu, ch)
            // Max is requested only after min succeeds; a failure in either sets lastRangeRc to
            // -1.
            val max = if (min != null) readWordSigned(conn, iface, CS_VOLUME, MAX, fu, ch) else null
            if (min == null || max == null) { lastRangeRc = -1; return null }
            val res = readWordSigned(conn, iface, CS_VOLUME, RES, fu, ch)
            // A missing resolution defaults to 256, one dB per step.
            return intArrayOf(min, max, res ?: 256)
        }

        /** UAC2：GET RANGE 读音量范围，按返回长度推断每项 2 或 4 字节。 */
        private fun readRangeUac2(conn: UsbDeviceConnection, iface: Int, fu: Int, ch: Int): IntArray? {
            val buf = ByteArray(16)
            var nbytes = -1
            // Retries once, 8 ms later, when the transfer errors; at most 14 bytes are requested.
            for (attempt in 0 until 2) {
                nbytes = conn.controlTransfer(0xa1, RANGE, (CS_VOLUME shl 8) or ch, (fu shl 8) or iface, buf, 14, TIMEOUT)
                if (nbytes >= 0) break
                Thread.sleep(8)
            }
            // Fewer than 4 bytes cannot hold a count plus any value.
            if (nbytes < 4) { lastRangeRc = nbytes; return null }
            lastRangeRc = nbytes
            val cnt = (buf[0].toInt() and 0xff) or ((buf[1].toInt() and 0xff) shl 8)
            if (cnt <= 0) return null
            // Field width is inferred from the reply length. One subrange with 2-byte fields
            // returns 8 bytes: (8 - 2) / 3 / 1 = 2. With 4-byte fields, 14 bytes give 4.
            val width = (nbytes - 2) / 3 / cnt
            if (width != 2 && width != 4) return null
            // 2 字节按有符号处理；4 字节按 16.16 取整数部分
            fun at(off: Int): Int = if (width == 2) {
                val u = (buf[off].toInt() and 0xff) or ((buf[off + 1].toInt() and 0xff) shl 8)
                // For example, bytes 0x00, 0x81 read as 0x8100, which is folded to -32512, or -127
                // dB.
                if (u > 0x7FFF) u - 0x10000 else u
            } else {
                ((buf[off].toInt() and 0xff) or ((buf[off + 1].toInt() and 0xff) shl 8) or
                    ((buf[off + 2].toInt() and 0xff) shl 16) or ((buf[off + 3].toInt() and 0xff) shl 24)) / 65536
            }
            // Only the first subrange's min, max and res are returned.
            return intArrayOf(at(2), at(width + 2), at(width * 2 + 2))
        }

        /** 读 2 字节：先 bRequest=1，失败再 129。 */
        private fun readWordUac2(conn: UsbDeviceConnection, iface: Int, cs: Int, fu: Int, ch: Int): Int? {
            val buf = ByteArray(2)
            val st = (cs shl 8) or ch
            val idx = (fu shl 8) or iface
            var n = conn.controlTransfer(0xa1, CUR2, st, idx, buf, 2, TIMEOUT)
            if (n != 2) n = conn.controlTransfer(0xa1, CUR, st, idx, buf, 2, TIMEOUT)
            if (n != 2) return null
            // Uses the same sign-extending decode as read2.
            return (buf[0].toInt() and 0xff) or (buf[1].toInt() shl 8)
        }

        /**
         * Makes a single attempt with no retry and requires exactly 2 bytes. The high byte is not
         * masked, so the word is sign-extended.
         */
        private fun readWord(conn: UsbDeviceConnection, iface: Int, cs: Int, code: Int, fu: Int, ch: Int = 0): Int? {
            val buf = ByteArray(2)
            val n = conn.controlTransfer(0xa1, code, (cs shl 8) or ch,
                (fu shl 8) or iface, buf, 2, TIMEOUT)
            if (n != 2) return null
            return (buf[0].toInt() and 0xff) or (buf[1].toInt() shl 8)
        }

        /** 带符号读（负 dB 值）。 */
        private fun readWordSigned(conn: UsbDeviceConnection, iface: Int, cs: Int, code: Int, fu: Int, ch: Int = 0): Int? {
            val u = readWord(conn, iface, cs, code, fu, ch) ?: return null
            // Values above 0x7FFF are moved into the negative range; values that readWord already
            // returned as negative pass through unchanged.
            return if (u > 0x7FFF) u - 0x10000 else u
        }

        /** 原始音量值转 dB 字符串：256 = 1dB。 */
        fun db(v: Int): String = String.format(Locale.US, "%.1f dB", v / 256.0)
    }
}
