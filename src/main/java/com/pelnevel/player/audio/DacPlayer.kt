/*
 * Plays one audio source on a USB audio-class DAC. It opens the device through DacSession, probes
 * the source, picks an output rate and sample width, starts the isochronous stream through UacIso,
 * and then feeds that stream from a background decode thread. Local files go through FfAudio,
 * which already delivers bytes in the DAC format. Other sources go through MediaExtractor: raw PCM
 * is either passed through unchanged or converted to float, optionally resampled by
 * LinearResampler, and packed to the DAC width. start, stop and softStop serialise on opLock, and
 * a new start fades out and tears down the previous stream first, while the cleanedUp flag makes
 * teardownOnce release the wake lock, stream and session once per stream.
 */
package com.pelnevel.player.audio

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.PowerManager
import android.os.Process
import com.pelnevel.player.log.AppLog
import com.pelnevel.player.prefs.AppPrefs
import com.pelnevel.player.usb.DacSession
import com.pelnevel.player.usb.UacIso
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

/**
 * USB DAC 播放管线：MediaExtractor/MediaCodec 或 FFmpeg 解码
 * →（必要时）线性重采样到 DAC 采样率 → JNI 等时传输。
 *
 * 单例 object：一个 App 进程同一时刻只播一路 DAC。
 */
object DacPlayer {
    private const val TAG = "DacPlayer"

    /**
     * The live extractor of the MediaExtractor path. The decode thread publishes it so stopLocked
     * can release it, and both sides release and clear it only while holding lock.
     */
    private var extractor: MediaExtractor? = null
    /**
     * The live decoder, shared with stopLocked under the same rules as extractor.
     */
    private var codec: MediaCodec? = null
    /**
     * The current decode thread. Each decode thread compares itself with this field in its finally
     * block, and one that is no longer current leaves the shared flags and session alone.
     */
    @Volatile private var thread: Thread? = null
    /**
     * Built per stream by ensureResampler. When it is null, emit packs samples without changing
     * the rate.
     */
    private var resampler: LinearResampler? = null
    /**
     * Assigned only after the isochronous stream has started. resume checks it, and teardownOnce
     * closes and clears it.
     */
    private var session: DacSession? = null

    /**
     * Cleared by pause while started stays true, so a paused stream reads as started but not
     * playing.
     */
    @Volatile var isPlaying = false; private set
    @Volatile var started = false; private set          // 是否有正在输出的等时流（含暂停）
    /**
     * Last failure message from either start path or a decode thread. Each successful start clears
     * it.
     */
    @Volatile var error: String? = null; private set
    /**
     * Set only when decoding reaches the end of the source, or when the FFmpeg skip fails. A stop
     * clears running first, so a stopped stream is not marked finished.
     */
    @Volatile var finished = false; private set
    /**
     * Taken from the container's KEY_DURATION on the MediaExtractor path or from the FFmpeg track.
     * It is 0 when unknown.
     */
    @Volatile var durationMs = 0L; private set
    // 流标签：采样率 · 位深 · 直通/兼容，仅作显示
    @Volatile var streamLabel: String = ""; private set
    /**
     * Guards the release of codec and extractor between the decode thread and stopLocked.
     */
    private val lock = Any()
    /**
     * Serialises start, stop and softStop, so a start cannot interleave with another start or with
     * a stop.
     */
    private val opLock = Any()
    // true 表示已收尾（或尚未开流），teardownOnce 只在 false→true 时执行
    private val cleanedUp = AtomicBoolean(true)
    /**
     * Loop condition of both decode loops. Clearing it is how stopLocked asks the decode thread to
     * leave its loop.
     */
    @Volatile private var running = false

    // 当前输出采样率
    private var rate = 48000
    // 仅首次 write 打一条日志
    private var firstWriteNote = true
    // 起播时的帧计数与起始偏移（毫秒），用于计算进度
    private var startFrames = 0L
    /**
     * positionMs subtracts startFrames from UacIso.frames(). Both start paths reset it to 0 for
     * each new stream.
     */
    private var startOffsetMs = 0L

    // 诊断日志：最多保留 40 条的环形缓冲
    private val logLines = ArrayDeque<String>()
    /**
     * Nothing is kept or logged unless AppLog.verbose is on. Trimming from the front means a 41st
     * entry drops the oldest, leaving the 40 newest. The deque is synchronised because the decode
     * thread and caller threads both append.
     */
    fun note(msg: String) {
        if (!AppLog.verbose) return
        synchronized(logLines) { logLines.addLast(msg); while (logLines.size > 40) logLines.removeFirst() }
        AppLog.i(TAG, msg)
    }
    /**
     * Returns the kept lines oldest first, one per line.
     */
    fun logText(): String = synchronized(logLines) { logLines.joinToString("\n") }

    // 统一收尾：只执行一次，释放 WakeLock、停止等时流并关闭会话。
    private fun teardownOnce() {
        // Only the first caller after a stream start gets past this check. stopLocked and a decode
        // thread's finally can therefore both call teardownOnce without stopping or closing twice.
        // startLocked clears the flag again once a session opens.
        if (!cleanedUp.compareAndSet(false, true)) return
        releaseWake()
        // Reset so the next stream chooses its volume path afresh in applyVolume.
        hwVolume = false
        UacIso.stop()
        runCatching { session?.close() }
        session = null
    }

    // 播放期间持有的 WakeLock
    private var wakeLock: PowerManager.WakeLock? = null
    // true 表示当前音量走 DAC 硬件音量
    @Volatile private var hwVolume = false
    // 软件 gain，softStop 淡出时以此为起点
    @Volatile private var lastGain = 1f

    /**
     * Returns early while a lock is held, so repeated starts do not stack wake locks.
     * setReferenceCounted(false) lets one release free it. On failure playback continues without a
     * wake lock and only a warning is logged.
     */
    private fun acquireWake(ctx: Context) {
        if (wakeLock?.isHeld == true) return
        runCatching {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dac:iso").apply { setReferenceCounted(false); acquire() }
        }.onFailure { AppLog.w(TAG, "acquireWake 失败：${it.message}") }
    }

    /**
     * Releases only a held lock and always drops the reference, so the next acquireWake builds a
     * new one.
     */
    private fun releaseWake() {
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wakeLock = null
    }

    // 衰减 dB → 线性增益
    fun gainLinear(db: Int): Float = Math.pow(10.0, -db / 20.0).toFloat()

    // 音量百分比：优先硬件音量，不可用时走软件增益。
    // 返回 true 表示用了硬件音量。
    fun applyVolumePercent(ctx: Context, percent: Int): Boolean {
        // Out-of-range input is clamped before it is stored, so 150 is saved and applied as 100.
        val p = percent.coerceIn(0, 100)
        AppPrefs.setDacVolumePercent(ctx, p)
        val s = session
        // When the session accepts the percentage, software gain goes back to unity so the signal
        // is not attenuated twice. If the hardware call fails, control falls through to the
        // software path.
        if (s != null && s.hasHardwareVolume) {
            if (s.setVolumePercent(p)) { hwVolume = true; lastGain = 1f; UacIso.setGain(1f); return true }
            hwVolume = false
        }
        // Example: 50% maps to ((100-50)*60+50)/100 = 30 dB, which gainLinear turns into about
        // 0.032.
        setGainDb(percentToDb(p))
        return false
    }

    // 音量百分比 → 衰减 dB（100→0 dB，0→静音，其间线性映射到 0..60 dB）
    private fun percentToDb(p: Int): Int = if (p <= 0) SILENT_DB else ((100 - p) * 60 + 50) / 100

    /**
     * Reports which path the last applyVolume or applyVolumePercent call chose.
     */
    fun hardwareVolume(): Boolean = hwVolume

    // 开流后选定有效音量档：优先硬件音量，不可用则软件。
    private fun applyVolume(s: DacSession, ctx: Context) {
        // Reads the stored percentage, so a volume set before the stream opened takes effect. Both
        // start paths call this after claimStream and before the stream starts.
        val pct = AppPrefs.dacVolumePercent(ctx)
        if (s.hasHardwareVolume && s.setVolumePercent(pct)) {
            hwVolume = true
            lastGain = 1f
            note("硬件音量：$pct%（${DacSession.db(s.currentVolume ?: 0)}）")
        } else {
            hwVolume = false
            val db = percentToDb(pct)
            // Examples: 0% gives SILENT_DB and gain 0. 1% gives 59 dB. 80% gives 12 dB, which is
            // about 0.25 linear.
            lastGain = if (db >= SILENT_DB) 0f else gainLinear(db)
            note("软件音量：$pct% ≈ -${db} dB（硬件音量不可用：${DacSession.lastVolumeProbe.ifBlank{"未探测到 FEATURE_UNIT 音量"}}）")
        }
        // Pushed in both branches; in the hardware branch the software gain is unity.
        UacIso.setGain(lastGain)
    }

    // 按衰减 dB 设置软件增益，达到 SILENT_DB 即静音。
    fun setGainDb(db: Int) { lastGain = if (db >= SILENT_DB) 0f else gainLinear(db); UacIso.setGain(lastGain) }

    // 衰减达到此值即视为静音
    private const val SILENT_DB = 96

    /** 在 USB 设备树里找 Audio Class 接口（bInterfaceClass=1），没有则 null。 */
    fun audioDevice(usb: UsbManager): UsbDevice? =
        usb.deviceList.values.firstOrNull { d ->
            (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_AUDIO }
        }

    // 用解码器实际解出首个输出格式，得到压缩源的真实采样率/声道/编码。
    private fun probeDecoded(ctx: Context, url: String): SourceProbe? {
        // Uses its own extractor and decoder, released in finally, so it never touches the
        // playback fields. startLocked calls it only for non-raw sources.
        var ex: MediaExtractor? = null
        var codec: MediaCodec? = null
        return try {
            ex = openExtractor(ctx, url)
            // Takes the first audio track that is not raw PCM. If there is none, it returns null,
            // and finally still releases the extractor.
            val fmt = (0 until ex.trackCount).firstNotNullOfOrNull { i ->
                val f = ex.getTrackFormat(i)
                f.getString(MediaFormat.KEY_MIME)?.takeIf { it.startsWith("audio/") && it != MediaFormat.MIMETYPE_AUDIO_RAW }?.let { f }
            } ?: return null
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: return null
            codec = MediaCodec.createDecoderByType(mime).apply {
                configure(fmt, null, null, 0); start()
            }
            val info = MediaCodec.BufferInfo()
            // Total budget is 600 ms, and each dequeue waits up to 20 ms. The loop stops as soon
            // as any output format is known.
            val deadline = System.currentTimeMillis() + 600L
            var outFmt: MediaFormat? = null
            while (System.currentTimeMillis() < deadline && outFmt == null) {
                val ii = codec.dequeueInputBuffer(20_000)
                if (ii >= 0) {
                    val ib = codec.getInputBuffer(ii)
                    val n = if (ib == null) -1 else ex.readSampleData(ib, 0)
                    // A missing input buffer or a negative read queues end-of-stream so the
                    // decoder can still flush an output.
                    if (n < 0) codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    else { codec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance() }
                }
                val oi = codec.dequeueOutputBuffer(info, 20_000)
                // The format comes either from the format-changed signal or from the first real
                // output buffer. That buffer is released without rendering, because only its
                // format is needed.
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) outFmt = codec.outputFormat
                else if (oi >= 0) { outFmt = codec.outputFormat; codec.releaseOutputBuffer(oi, false); }
            }
            val f = outFmt ?: return null
            val rate = if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) f.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 0
            val ch = if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 0
            // A missing encoding key is taken as 16-bit. srcDepthOf then maps it, for example
            // float to 32 bits.
            val enc = if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)) f.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
            note("解码器实测：rate=$rate ch=$ch pcmEnc=$enc")
            // The "audio/decoded" mime separates this result from container probes.
            SourceProbe("audio/decoded", rate, ch, enc, srcDepthOf(enc))
        } catch (e: Exception) {
            // Any exception yields null, and startLocked then falls back to its other depth rules.
            note("解码器探测失败：${e.javaClass.simpleName} ${e.message}")
            null
        } finally {
            codec?.let { runCatching { it.stop() }; runCatching { it.release() } }
            ex?.let { runCatching { it.release() } }
        }
    }

    // 源格式探针：读取第一条音轨的容器格式；raw PCM 额外读一块样本得到帧大小。
    private fun probeSource(ctx: Context, url: String): SourceProbe {
        // Never returns null. With no audio track or on failure it returns mime "?" with rate 0
        // and pcmEnc -1, which startLocked treats as unknown.
        var ex: MediaExtractor? = null
        return try {
            ex = openExtractor(ctx, url)
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("audio/")) continue
                val rate = if (f.containsKey(MediaFormat.KEY_SAMPLE_RATE)) f.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 0
                val ch = if (f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) f.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 0
                // Here -1 marks a missing key, unlike the 16-bit default in probeDecoded, so
                // startLocked's src.pcmEnc > 0 test can tell the two apart.
                val enc = if (f.containsKey(MediaFormat.KEY_PCM_ENCODING)) f.getInteger(MediaFormat.KEY_PCM_ENCODING) else -1
                // Read as an optional integer. If the key is absent or of another type, the value
                // is 0.
                val declared = runCatching { f.getInteger("bits-per-sample") }.getOrDefault(0)
                // Only raw PCM reads one sample block, and only to record its byte count, capped
                // by the 64 KB buffer.
                val frame = if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) runCatching {
                    ex.selectTrack(i); val buf = ByteBuffer.allocateDirect(64 * 1024)
                    val n = ex.readSampleData(buf, 0); if (n > 0) n else 0
                }.getOrDefault(0) else 0
                note("probe: mime=$mime rate=$rate ch=$ch pcmEnc=$enc bits=$declared frame=$frame")
                // Returns at the first audio track, so later tracks are never probed.
                return SourceProbe(mime, rate, ch, enc, declared, frame)
            }
            note("probe: 没有音频轨")
            SourceProbe("?", 0, 0, -1)
        } catch (e: Exception) {
            note("probe 失败：${e.javaClass.simpleName} ${e.message}")
            SourceProbe("?", 0, 0, -1)
        } finally {
            ex?.let { runCatching { it.release() } }
        }
    }

    // HTTP(S) 源走 HttpMediaSource，其余按 Uri 交给 MediaExtractor。
    private fun openExtractor(ctx: Context, url: String): MediaExtractor {
        // HTTP(S) URLs are read through HttpMediaSource with fixed request headers. Everything
        // else, including content and file URIs and bare paths, is parsed as a Uri.
        val ex = MediaExtractor()
        if (url.startsWith("http://") || url.startsWith("https://")) {
            ex.setDataSource(
                HttpMediaSource(url, mapOf(
                    "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
                    "Accept" to "*/*",
                )),
            )
        } else {
            ex.setDataSource(ctx, Uri.parse(url), null)
        }
        return ex
    }

    /**
     * Returns null on success or a readable reason on failure. Holding opLock makes a concurrent
     * stop or start wait.
     */
    fun start(ctx: Context, url: String, startMs: Long = 0): String? = synchronized(opLock) { startLocked(ctx, url, startMs) }
    private fun startLocked(ctx: Context, url: String, startMs: Long): String? {
        // Any previous stream is faded and torn down before the log is cleared, so the new
        // stream's log starts empty. The nested softStop re-enters opLock on the same thread.
        softStop()
        synchronized(logLines) { logLines.clear() }
        // The checks for native library, device and permission run before anything is opened, so
        // these early returns leave nothing to release.
        if (!UacIso.available()) return "native 库没加载".also { note(it) }
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        note("devices=${usb.deviceList.values.joinToString { "${it.deviceName}:${it.vendorId.toString(16)}/${it.productId.toString(16)}" }}")
        val dev = audioDevice(usb) ?: return "没有找到 USB 音频设备"
        if (!usb.hasPermission(dev)) return "没有 USB 访问权限"
        val s = DacSession.open(ctx, dev, true) ?: return "打开 DAC 失败（可能被系统音频占用）".also { note("open 失败") }
        // A session is now open. Clearing the flag lets a later teardownOnce stop the stream and
        // close the session.
        cleanedUp.set(false)

        note("控制接口：AC=${if (s.claimControl()) "已接管" else "未接管"}，硬件音量=${if (s.hasHardwareVolume) "有" else "无"}")
        note("uac2=${s.uac2} clock=${s.clockLabel} vol=${s.volumeRange?.joinToString()}")
        note("音量探测：${DacSession.lastVolumeProbe.ifBlank{"无结果"}}")
        note("rates=${s.rates.take(8).joinToString()}")

        // The probe runs before the FFmpeg branch, so its log lines appear on both paths, but only
        // the MediaExtractor path uses the result.
        val src = probeSource(ctx, url)

        val bitPerfect = AppPrefs.dacBitPerfect(ctx)

        // 本地文件且 FFmpeg 可用时走 FFmpeg 解码路
        if (isLocalFile(url) && FfAudio.available()) {
            return startFfmpeg(ctx, url, s, bitPerfect, startMs)
        }

        // 容器声明的采样位数（不足 16 视为无效）
        val declaredBits = if (src.bits >= 16) src.bits else 0
        val pcmEncBits = if (src.pcmEnc > 0) srcDepthOf(src.pcmEnc) else 0
        // 压缩源：用解码器实测输出格式
        val decoded = if (src.mime != MediaFormat.MIMETYPE_AUDIO_RAW) probeDecoded(ctx, url) else null
        // The header width is read only for raw sources. Compressed sources keep 0 here.
        val headBytes = if (src.mime == MediaFormat.MIMETYPE_AUDIO_RAW) PcmHeader.bytesPerSample(ctx, url) else 0
        // Rounds bits up to whole bytes, so 20 or 24 bits give 3. Any value outside 16..32 gives
        // 0.
        val declaredBytes = if (src.bits in 16..32) (src.bits + 7) / 8 else 0
        // 每声道字节数：文件头能容纳声明位数时以文件头为准，否则取声明值，再退回文件头
        val effectiveHeadBytes =
            if (headBytes in 1..4 && src.bits <= headBytes * 8) headBytes
            else if (declaredBytes in 1..4) declaredBytes
            else if (headBytes in 1..4) headBytes
            else 0
        // Examples of the choice above: a 3-byte header with 24 declared bits keeps 3. A 2-byte
        // header with 24 declared bits fails the fit test and takes the declared 3. Header 0 with
        // bits 0 gives 0, which leaves decodeLoop to derive the width from pcmEnc.
        if (src.mime == MediaFormat.MIMETYPE_AUDIO_RAW) {
            val h = PcmHeader.info(ctx, url)
            note("源布局：bits=${src.bits} ⇒ ${declaredBytes}B；文件头 ⇒ ${headBytes}B（${h?.bits ?: 0}bit/${h?.channels ?: 0}ch）；pcmEnc 说 ${pcmEncBits}bit ⇒ 采用 ${effectiveHeadBytes}B")
            // Dumps the first 64 header bytes for diagnosis only.
            note("文件头 hex: ${PcmHeader.headHex(ctx, url, 64)}")
        }
        // 源位深判定
        val srcDepth = when {
            // For raw PCM the effective width wins, for example 3 bytes gives 24. Without it, the
            // larger of the pcmEnc depth and the declared bits is used, and 16 if both are 0.
            src.mime == MediaFormat.MIMETYPE_AUDIO_RAW -> {
                if (effectiveHeadBytes > 0) effectiveHeadBytes * 8 else maxOf(pcmEncBits, declaredBits).let { if (it > 0) it else 16 }
            }
            // Float decoder output carries no integer depth, so the container's declared bits
            // stand in for it when they are valid.
            decoded != null && decoded.pcmEnc == AudioFormat.ENCODING_PCM_FLOAT -> {
                // 浮点解码输出：容器声明位数有效时用之，否则按 24
                if (declaredBits in 16..32) declaredBits else 24
            }
            // Integer decoder output keeps its own depth, clamped to 16..32.
            decoded != null -> decoded.bits.coerceIn(16, 32)  // 整数 PCM 按解码位深
            else -> 16
        }
        // 输出位深：直通=源位深；非直通=设置里的输出位深
        val outDepth = if (bitPerfect) srcDepth else AppPrefs.dacDepth(ctx)
        // 直通→源采样率；非直通→设置 dacRate（0=跟源）
        val rawHz = if (src.rate > 0) src.rate else decoded?.rate ?: 0
        // In compatible mode with dacRate 0 this follows src.rate, which can be 0 for a compressed
        // container without a rate. That case reaches the 48000 fallback below.
        val curRate = if (bitPerfect) rawHz else AppPrefs.dacRate(ctx).let { if (it > 0) it else src.rate }
        // If the session offers no stream parameters for this depth and rate, the session is
        // closed before returning.
        val params = s.streamFor(outDepth, curRate)
            ?: return "DAC 没有可用的等时输出".also { s.close() }
        // 直通不重采样；非直通才允许 pickRate 选邻近采样率
        run {
            // A positive rate contained in params.rates is used as is. An empty list counts as
            // accepting any rate.
            var cr = curRate
            if (cr <= 0 || (params.rates.isNotEmpty() && cr !in params.rates)) {
                // Bit-perfect mode never changes the rate, so an unsupported rate ends the start
                // with the session closed.
                if (bitPerfect && cr > 0) {
                    s.close(); return "DAC 不支持 $cr Hz（完全直通不重采样），请切到兼容模式"
                }
                // Compatible mode takes pickRate's choice near the request. An unknown rate starts
                // from 48000, then tries the session's samplingRate, then keeps 48000.
                if (cr > 0) cr = s.pickRate(cr) ?: cr
                else { cr = 48000; cr = s.pickRate(cr) ?: (s.samplingRate ?: cr) }
                rate = cr
            } else rate = cr
        }
        // Only a log note: the stream still starts with params.bps as the container width.
        if (bitPerfect && params.bps != depthBytes(outDepth)) note("注意：DAC 没有 ${outDepth}bit 等时格式，实际用 ${params.bps*8}bit 容器")
        // A refused clock change is only logged; the start continues.
        val rateSet = s.setSampleRate(rate)
        note("时钟：请求 ${rate}Hz → ${if (rateSet) "ok" else "被拒绝"}，回读 ${s.readSampleRate()}")
        // The interface must be claimed before streaming. claimError, if set, becomes the returned
        // reason.
        if (!s.claimStream()) { val e = s.claimError ?: "无法接管 USB 音频接口"; s.close(); return e }
        note("接口：AC=${if (s.acClaimed) "已接管" else "未接管"}，硬件音量=${if (s.hasHardwareVolume) "有" else "无"}")
        // The stored volume is applied after the claim and before the stream starts.
        applyVolume(s, ctx)
        val bufKb = AppPrefs.dacBufferKb(ctx)
        // Buffer size and URB count are handed to UacIso before nativeStreamStart.
        UacIso.setBufferKb(bufKb)
        UacIso.setUrbs(32)
        // Example: 512 KB is 524288 bytes. At 96 kHz, 24-bit stereo that is 6 bytes per frame, or
        // 576000 bytes/s, giving about 0.9 s.
        note("缓冲：请求 ${bufKb} KB（96k/24bit 约 ${"%.1f".format(bufKb*1024.0/(96000*6))} s）")
        val txRc = UacIso.nativeStreamStart(
            s.fileDescriptor, params.iface, params.alt, params.endpoint,
            rate, params.channels, params.bps, 8, params.maxPacket)
        note("stream: iface=${params.iface} alt=${params.alt} ep=${params.endpoint} ch=${params.channels} bps=${params.bps} rate=${rate} maxPacket=${params.maxPacket} bitRes=${params.bitResolution} subslot=${params.subslotSize} rc=$txRc")
        // A non-zero return code closes the session and reports the code.
        if (txRc != 0) { s.close(); return "启动等时通道失败（rc=$txRc）" }

        // State is published only after the stream started: session, started flag and wake lock
        // first, then the progress baseline.
        session = s
        started = true
        acquireWake(ctx)
        startFrames = 0
        startOffsetMs = startMs.coerceAtLeast(0L)
        streamLabel = "${rateText(rate)} · ${params.bps * 8}bit · ${if (bitPerfect) "直通" else "兼容"}"
        // running is set before the thread starts, so the decode loop does not exit at once.
        // resampler is cleared here because decodeLoop builds its own through ensureResampler.
        error = null; durationMs = 0; isPlaying = true; running = true; finished = false; resampler = null
        firstWriteNote = true

        // Rate, width, channels, depth and start offset are captured as values, so later changes
        // to the fields do not reach this thread.
        val t = Thread { decodeLoop(ctx, url, params.channels, params.bps, rate, bitPerfect, srcDepth, startOffsetMs, effectiveHeadBytes) }
        // thread is assigned before start, so the thread's identity check in its finally matches
        // from the beginning.
        t.name = "dac-decode"; thread = t; t.start()
        AppLog.i(TAG, "started: rate=$rate ch=${params.channels} bps=${params.bps}")
        return null
    }

    /**
     * Only the native paused flag and isPlaying change. The stream, session and decode thread stay
     * in place, and started stays true.
     */
    fun pause() { UacIso.nativeSetPaused(true); isPlaying = false }

    fun resume() {
        // Does nothing without a session, for example after a stop or a failed start.
        if (session == null) return
        UacIso.nativeSetPaused(false); isPlaying = true
    }

    fun stop() = synchronized(opLock) { stopLocked() }
    private fun stopLocked() {
        // Clearing running first makes the decode loop leave at its next check.
        running = false; isPlaying = false; started = false
        // 等解码线程退出后再释放解码器
        thread?.join(1500); thread = null
        // thread is cleared after the 1.5 s join, so a decode thread still running past it finds
        // itself no longer current and skips its own teardown. Releases here and in that thread's
        // finally are serialised by lock.
        synchronized(lock) {
            codec?.let { runCatching { it.stop() } }
            codec?.let { runCatching { it.release() } }
            codec = null
            extractor?.let { runCatching { it.release() } }
            extractor = null
        }
        // Does nothing if the decode thread already tore down this stream.
        teardownOnce()
    }

    // 先软件淡出，再停止。
    fun softStop() = synchronized(opLock) { softStopLocked() }
    private fun softStopLocked() {
        // With nothing streaming there is nothing to fade, so it falls straight to stop.
        if (!started) { stop(); return }
        // 每 10ms 降一次增益，共 6 步
        val g0 = lastGain.coerceIn(0f, 1f)
        for (i in 1..6) { UacIso.setGain(g0 * (1f - i / 6f)); try { Thread.sleep(10) } catch (e: InterruptedException) { Thread.currentThread().interrupt(); break } }
        UacIso.setGain(0f)
        // The 20 ms hold at zero gain comes before the stream is stopped.
        try { Thread.sleep(20) } catch (e: InterruptedException) { Thread.currentThread().interrupt() }
        stop()
    }

    /**
     * 48000 gives "48k" and 44100 gives "44.1k". Locale.US keeps the decimal point a dot.
     */
    private fun rateText(hz: Int) = if (hz % 1000 == 0) "${hz / 1000}k" else String.format(Locale.US, "%.1fk", hz / 1000.0)

    /** 当前进度毫秒 = 起始偏移 + 已输出帧数换算的时长。 */
    fun positionMs(): Long {
        // Guards against division by zero.
        if (rate <= 0) return 0
        // Example: rate 48000, 96000 frames past startFrames and an offset of 1000 give 1000 +
        // 2000 = 3000 ms. While no frames have passed, the offset alone is returned.
        val f = UacIso.frames() - startFrames
        return if (f > 0) startOffsetMs + (f * 1000L / rate) else startOffsetMs
    }

    // ---- 重采样 ----
    private fun ensureResampler(srcRate: Int, ch: Int, outRate: Int) {
        // Replaces the resampler on each call, dropping any carry. It is null when the rates are
        // equal or either one is unknown (0).
        resampler = if (srcRate > 0 && outRate > 0 && srcRate != outRate) LinearResampler(srcRate, outRate, ch) else null
    }

    /**
     * 原始 PCM（16/24/32 位整数或 32 位浮点）：直通时原样写出，
     * 否则转成 float 后经 emit 输出。
     */
    private fun decodeRawPcm(ex: MediaExtractor, srcCh: Int, pcmEnc: Int, outChannels: Int, outBps: Int, direct: Boolean, rawBps: Int = 0) {
        // rawBps：每声道字节数（1..4），无效时按 pcmEnc 推断
        var srcBitsPerSample = -1
        // Float is chosen only when the encoding is float and the width is 4 bytes. A float
        // encoding with a 3-byte hint decodes as 24-bit integers.
        val isFloat = pcmEnc == AudioFormat.ENCODING_PCM_FLOAT && rawBps == 4
        // A valid rawBps overrides pcmEnc, so 3 gives 24 bits whatever the encoding says.
        if (rawBps in 1..4) {
            srcBitsPerSample = rawBps * 8
        } else {
            srcBitsPerSample = if (isFloat) 32 else when (pcmEnc) {
                AudioFormat.ENCODING_PCM_24BIT_PACKED -> 24
                AudioFormat.ENCODING_PCM_32BIT -> 32
                else -> 16
            }
        }
        // One 256 KB array is reused for every read. bb wraps that same array in little-endian
        // order for the getShort, getInt and getFloat calls.
        val b = ByteArray(256 * 1024)
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        while (running) {
            val n = ex.readSampleData(bb, 0)
            // A negative size marks the end of the track.
            if (n < 0) { note("raw 读到结尾"); break }
            // Zero-length samples are skipped.
            if (n == 0) { ex.advance(); continue }
            // decodeLoop allows direct only when rate, width and channel count all match the
            // output, so the bytes are already in stream format.
            if (direct) {
                // 直通：原始字节直接写入等时缓冲
                val written = UacIso.write(b, n)
                // Only the first direct write logs, with up to 24 bytes in hex.
                if (firstWriteNote) {
                    firstWriteNote = false
                    note("raw passthrough first write: bytes=$n written=$written rb=${UacIso.buffered()}")
                    val hex = StringBuilder()
                    val show = minOf(24, n)
                    for (i in 0 until show) hex.append(String.format("%02x", b[i]))
                    note("raw 前 $show 字节: $hex")
                }
                ex.advance()
                continue
            }
            // 转成 [-1, 1] 的 float
            val frames = n / (srcBitsPerSample / 8) / srcCh
            if (frames > 0) {
                val want = frames * srcCh
                val out = FloatArray(want)
                for (i in 0 until want) {
                    // Sample i starts at byte i times the width, for example i*3 for 24-bit, so
                    // samples are read back to back.
                    out[i] = if (isFloat) {
                        bb.getFloat(i * 4)
                    } else if (srcBitsPerSample == 24) {
                        val p = i * 3
                        var v = (b[p].toInt() and 0xFF) or ((b[p + 1].toInt() and 0xFF) shl 8) or ((b[p + 2].toInt() and 0xFF) shl 16)
                        // Sign extension: bytes ff ff ff assemble to 0xFFFFFF, bit 23 is set, and
                        // the value becomes -1, giving -1/8388608.
                        if (v and 0x800000 != 0) v = v or 0xFF000000.toInt()
                        v / 8388608f
                    } else if (srcBitsPerSample == 32) {
                        val v = bb.getInt(i * 4); v / 2147483648f
                    } else {
                        val v = bb.getShort(i * 2).toInt(); v / 32768f
                    }
                }
                // Frames keep the source channel count until writePacked maps them to the output.
                emit(out, frames, srcCh, outChannels, outBps)
            }
            ex.advance()
        }
    }

    /** 有重采样器时先重采样，再打包写出。 */
    private fun emit(src: FloatArray, frames: Int, srcCh: Int, outCh: Int, bps: Int) {
        // Reads the field once, so the whole block uses the same resampler.
        val r = resampler
        if (r != null) {
            // The resampler calls back at most once per block. Its frames still have srcCh
            // channels.
            r.process(src, frames) { d, fr -> writePacked(d, fr, srcCh, outCh, bps) }
        } else {
            writePacked(src, frames, srcCh, outCh, bps)
        }
    }

    // 按输出声道与位深打包成小端字节并写入等时缓冲；源声道不足时复制第 0 声道。
    private fun writePacked(src: FloatArray, frames: Int, srcCh: Int, outCh: Int, bps: Int) {
        // An empty block writes nothing.
        if (frames <= 0) return
        // Example: 1000 frames times 2 channels times 3 bytes is 6000 bytes.
        val out = ByteArray(frames * outCh * bps)
        var o = 0
        for (f in 0 until frames) {
            val base = f * srcCh
            for (c in 0 until outCh) {
                // Mono to stereo copies channel 0 into both outputs. Source channels beyond outCh
                // are dropped, and srcCh 0 writes silence.
                val v = if (srcCh > 0) src[base + (if (c < srcCh) c else 0)] else 0f
                o = writeSampleRaw(out, o, v, bps)
            }
        }
        if (o > 0) {
            val written = UacIso.write(out, o)
            // Only the first packed write per stream is logged; start resets firstWriteNote.
            if (firstWriteNote) { firstWriteNote = false; note("first write: bytes=$o written=$written rb=${UacIso.buffered()}") }
        }
    }

    /** 把一个 float 样本按 2/3/4 字节小端写入 out，返回下一个写入位置。 */
    private fun writeSampleRaw(out: ByteArray, at: Int, v: Float, bytesPerSample: Int): Int = when (bytesPerSample) {
        2 -> {
            // Scaled by 32767 and clamped, so 1.0 gives 32767 and -1.0 gives -32767.
            val s = (v * 32767f).toInt().coerceIn(-32768, 32767)
            out[at] = (s and 0xFF).toByte()
            out[at + 1] = ((s shr 8) and 0xFF).toByte()
            at + 2
        }
        3 -> {
            // Example: 0.5 times 8388607 truncates to 4194303. Out-of-range values clamp to the
            // 24-bit limits.
            val s = (v * 8388607f).toInt().coerceIn(-8388608, 8388607)
            out[at] = (s and 0xFF).toByte()
            out[at + 1] = ((s shr 8) and 0xFF).toByte()
            out[at + 2] = ((s shr 16) and 0xFF).toByte()
            at + 3
        }
        else -> {
            // Any width other than 2 or 3 is written as a 4-byte little-endian sample. The clamp keeps
            // v >= 1.0 from wrapping to the most negative sample.
            val s = (v * 2.1474835E9f).toLong().coerceIn(-2147483648L, 2147483647L).toInt()
            // Bytes are stored lowest first, matching the little-endian packing of the other
            // widths.
            out[at] = (s and 0xFF).toByte()
            out[at + 1] = ((s shr 8) and 0xFF).toByte()
            out[at + 2] = ((s shr 16) and 0xFF).toByte()
            out[at + 3] = ((s shr 24) and 0xFF).toByte()
            at + 4
        }
    }

    private fun isLocalFile(url: String): Boolean {
        // A bare file path has no scheme, so it counts as local.
        val uri = Uri.parse(url)
        return uri.scheme == null || uri.scheme == "file" || uri.scheme == "content"
    }

    // FFmpeg 路：由 FFmpeg 解码并输出 DAC 需要的采样率与位深。
    private fun startFfmpeg(ctx: Context, url: String, s: DacSession, bitPerfect: Boolean, startMs: Long): String? {
        // The first open passes 0 for rate and width. The track's outBytes and srcRate then drive
        // depth and rate selection, and the track is reopened when they differ from what the DAC
        // gets.
        var tr: FfAudio.Track = FfAudio.open(ctx, url, 0, 0)
            ?: return "FFmpeg 打不开这个文件（该容器的解复用器或解码器可能没编进库，细节见 logcat 的 ffaudio）".also { s.close() }
        note("ffmpeg: src=${tr.srcRate}Hz/${tr.srcChannels}ch/${tr.srcBits}bit float=${tr.sourceFloat}")
        // Bit-perfect mode takes the track's output width in bits. Compatible mode takes the depth
        // from settings.
        val depth = if (bitPerfect) tr.outBytes * 8 else AppPrefs.dacDepth(ctx)
        var dacRate = AppPrefs.dacRate(ctx)
        // Bit-perfect mode, or a dacRate of 0, uses the source rate reported by FFmpeg.
        if (bitPerfect || dacRate <= 0) dacRate = tr.srcRate
        val params = s.streamFor(depth, dacRate)
        if (params == null) {
            // From here on, every failed return closes both the track and the session.
            FfAudio.close(tr)
            s.close()
            return "DAC 没有可用的等时输出"
        }
        // Uses the same rate resolution as startLocked, including the 48000 fallback for an
        // unknown rate.
        if (dacRate <= 0 || (params.rates.isNotEmpty() && dacRate !in params.rates)) {
            if (bitPerfect && dacRate > 0) {
                FfAudio.close(tr); s.close()
                return "DAC 不支持 $dacRate Hz（完全直通不重采样），请切到兼容模式"
            }
            if (dacRate > 0) dacRate = s.pickRate(dacRate) ?: dacRate
            else { dacRate = 48000; dacRate = s.pickRate(48000) ?: (s.samplingRate ?: dacRate) }
        }
        var outRate = dacRate
        val rateSet = s.setSampleRate(outRate)
        note("时钟：请求 ${outRate}Hz → ${if (rateSet) "ok" else "被拒绝"}，回读 ${s.readSampleRate()}")
        if (!s.claimStream()) { val e = s.claimError ?: "无法接管 USB 音频接口"; FfAudio.close(tr); s.close(); return e }
        note("接口：AC=${if (s.acClaimed) "已接管" else "未接管"}，硬件音量=${if (s.hasHardwareVolume) "有" else "无"}")
        // 输出格式与 DAC 不一致时按 DAC 格式重开
        if (tr.outBytes != params.bps || tr.outRate != outRate) {
            // The track is reopened with the DAC's rate and width. outRate is then taken from the
            // reopened track, so the stream is started at the rate the track really delivers.
            note("ffmpeg 重开：${tr.outBytes}B/${tr.outRate}Hz → ${params.bps}B/${outRate}Hz")
            FfAudio.close(tr)
            // The first track is already closed, so a failed reopen only closes the session.
            tr = FfAudio.open(ctx, url, outRate, params.bps) ?: return "FFmpeg 重开失败".also { s.close() }
            outRate = tr.outRate
        }
        // Only a log note: the container width stays params.bps.
        if (bitPerfect && params.bps != tr.outBytes) note("注意：DAC 没有 ${tr.outBytes * 8}bit 等时格式，实际用 ${params.bps * 8}bit 容器")
        applyVolume(s, ctx)
        val bufKb = AppPrefs.dacBufferKb(ctx)
        UacIso.setBufferKb(bufKb)
        UacIso.setUrbs(32)
        note("缓冲：请求 ${bufKb} KB（96k/24bit 约 ${"%.1f".format(bufKb*1024.0/(96000*6))} s）")
        // The stream starts at the track's output rate, so the bytes from FfAudio.read need no
        // further conversion.
        val txRc = UacIso.nativeStreamStart(
            s.fileDescriptor, params.iface, params.alt, params.endpoint,
            outRate, params.channels, params.bps, 8, params.maxPacket)
        note("stream(ffmpeg): iface=${params.iface} alt=${params.alt} ep=${params.endpoint} ch=${params.channels} bps=${params.bps} rate=$outRate bitRes=${params.bitResolution} subslot=${params.subslotSize} rc=$txRc")
        if (txRc != 0) { FfAudio.close(tr); s.close(); return "启动等时通道失败（rc=$txRc）" }

        // Same publication order as startLocked: session, started flag, wake lock, then the
        // progress baseline.
        session = s
        started = true
        acquireWake(ctx)
        startFrames = 0
        // 起始位置超出时长时夹到结尾前 500ms
        val dur = tr.durationMs
        // Examples: duration 180000 with start 190000 clamps to 179500. Duration 300 gives -200,
        // which clamps to 0. Duration 0 skips the clamp.
        var offset = startMs.coerceAtLeast(0L)
        if (dur > 0) {
            val last = dur - 500
            if (offset > last) {
                val clamped = last.coerceAtLeast(0L)
                note("seek 目标 ${offset}ms 超出时长 ${dur}ms，夹到 ${clamped}ms")
                offset = clamped
            }
        }
        startOffsetMs = offset
        note("时长：ffmpeg 报 ${dur}ms，实际从 ${offset}ms 开始")
        // Updating rate keeps positionMs in step with the FFmpeg stream.
        rate = outRate
        streamLabel = "${rateText(outRate)} · ${params.bps * 8}bit · ${if (bitPerfect) "直通" else "兼容"}"
        error = null
        durationMs = tr.durationMs
        isPlaying = true; running = true; finished = false
        firstWriteNote = true

        // decodeLoopFf reads the startOffsetMs field for its skip, so the clamped offset is the
        // one used.
        val t = Thread { decodeLoopFf(tr, params.channels, params.bps, outRate) }
        t.name = "dac-decode-ff"; thread = t; t.start()
        return null
    }

    // FFmpeg 解码线程：输出已是 DAC 格式，直接写入等时缓冲。
    private fun decodeLoopFf(tr: FfAudio.Track, outCh: Int, bps: Int, outRate: Int) {
        // Audio priority for the thread that keeps the isochronous buffer filled.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        val buf = ByteArray(32768)
        var lastStat = System.currentTimeMillis()
        try {
            // Skipping happens before any write. A non-zero result ends the thread with error and
            // finished set, and finally still tears down the stream.
            if (startOffsetMs > 0) {
                val t0 = System.currentTimeMillis()
                val r = FfAudio.skipTo(tr, startOffsetMs)
                val took = System.currentTimeMillis() - t0
                note("跳过：${startOffsetMs}ms → r=$r，用时 ${took}ms（时长 ${tr.durationMs}ms）")
                if (r != 0) {
                    error = "定位失败（超出文件末尾或解码出错）"
                    note("定位失败：r=$r")
                    finished = true
                    return
                }
            }
            // 连续全零块计数，仅检查开头几块
            var silentBlocks = 0
            // reads and bytes count only successful writes and feed the end-of-stream and stat
            // logs.
            var reads = 0L
            var bytes = 0L
            while (running) {
                // 缓冲超过 3/4 时稍等
                val cap = UacIso.capacity()
                // Back-pressure example: with capacity 400000 it waits while more than 300000
                // bytes are buffered, re-checking every 3 ms. A capacity of 0 disables the check.
                if (cap > 0 && UacIso.buffered() > cap * 3 / 4) { Thread.sleep(3); continue }
                val n = FfAudio.read(tr, buf, 32768)
                // A negative read is a decode error, and 0 is the end of the stream. Only the end
                // of the stream sets finished.
                if (n < 0) {
                    val msg = FfAudio.lastError(tr)
                    error = "FFmpeg 解码中断" + (if (msg.isNotBlank()) "：$msg" else "")
                    note("read 出错：$msg")
                    break
                }
                if (n == 0) {
                    note("解码结束：reads=$reads bytes=$bytes 欠载=${UacIso.underruns()}")
                    finished = true
                    break
                }
                // The first block logs a hex dump and starts the silence count if its first 64
                // bytes are zero.
                if (reads == 0L) {
                    val hex = StringBuilder()
                    val show = minOf(24, n)
                    for (i in 0 until show) hex.append(String.format("%02x", buf[i]))
                    note("first write: bytes=$n hex=$hex （欠载=${UacIso.underruns()}）")
                    silentBlocks = if (n >= 64 && buf.take(64).all { it.toInt() == 0 }) 1 else 0
                } else if (silentBlocks in 1..4) {
                    if (buf.take(64).all { it.toInt() == 0 }) {
                        silentBlocks++
                        if (silentBlocks == 5) note("前 5 块都是静音（文件开头可能本来就是静音）")
                    } else {
                        silentBlocks = 0
                    }
                }
                // A negative write ends the loop with an error, and finally tears down the stream.
                val w = UacIso.write(buf, n)
                if (w < 0) {
                    error = "等时通道已停止"
                    note("write 失败：n=$n 返回=$w running=${UacIso.running()}")
                    break
                }
                reads++
                bytes += n
                if (reads <= 5) note("read#$reads n=$n buffered=${UacIso.buffered()}/${UacIso.capacity()} 欠载=${UacIso.underruns()}")
                val now = System.currentTimeMillis()
                // A stat line is logged at most every 2 s. Entries 0, 1 and 2 of the stats array
                // are logged as submitted, completed and errored URBs.
                if (now - lastStat > 2000) {
                    val st = UacIso.stats()
                    note("stat: reads=$reads buf=${UacIso.buffered()}/${UacIso.capacity()} 欠载=${UacIso.underruns()} urb sub=${st[0]} comp=${st[1]} err=${st[2]}")
                    lastStat = now
                }
            }
        } catch (e: Exception) {
            // Any exception becomes error, and finished stays false.
            error = "FFmpeg 解码异常：${e.message}"
            note("异常：${e.javaClass.simpleName} ${e.message}")
        } finally {
            // Runs on end of stream, error and exception alike, so the stream is always torn down
            // and the track closed. A thread that stop() gave up waiting for closes only its track:
            // the flags and the session may belong to a newer stream by then.
            if (thread !== Thread.currentThread()) { FfAudio.close(tr); return }
            // Only the current thread clears the shared flags and tears down. The track is closed
            // on both branches.
            isPlaying = false
            running = false
            started = false
            teardownOnce()
            FfAudio.close(tr)
        }
    }

    // MediaExtractor/MediaCodec 解码线程；raw PCM 不经解码器。
    private fun decodeLoop(ctx: Context, url: String, outChannels: Int, bytesPerSample: Int, outRate: Int,
                           bitPerfect: Boolean, srcDepth: Int, startMs: Long, rawBytesHint: Int = 0) {
        // Audio priority, as on the FFmpeg thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
        var ex: MediaExtractor? = null
        var dec: MediaCodec? = null
        try {
            ex = openExtractor(ctx, url)
            // Only a log line for HTTP sources.
            if (url.startsWith("http")) note("source http size=-1")
            var fmt: MediaFormat? = null
            var track = -1
            // Takes the first audio track, raw PCM included, unlike probeDecoded.
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (!mime.startsWith("audio/")) continue
                fmt = f
                track = i
                break
            }
            val format = fmt
            if (track < 0 || format == null) {
                error = "没有音频轨"
                return
            }
            ex.selectTrack(track)
            // The seek position is in microseconds and lands on the nearest sync sample. Audio can
            // therefore start a little away from startMs, while positionMs still counts from
            // startMs.
            if (startMs > 0) {
                ex.seekTo(startMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                note("seekTo ${startMs}ms")
            }
            // Published so stopLocked can release it. finally clears it only while it still holds
            // this extractor.
            extractor = ex
            durationMs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) / 1000 else 0L
            // A missing or non-positive channel count is taken as 2.
            var ch = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
            if (ch <= 0) ch = 2
            val mime = format.getString(MediaFormat.KEY_MIME) ?: "audio/mp4a-latm"
            val srcRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 0
            val pcmEnc = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) format.getInteger(MediaFormat.KEY_PCM_ENCODING) else AudioFormat.ENCODING_PCM_16BIT
            val bitrate = if (format.containsKey(MediaFormat.KEY_BIT_RATE)) format.getInteger(MediaFormat.KEY_BIT_RATE) else -1
            note("extractor ok tracks=${ex.trackCount} mime=$mime ch=$ch rate=$srcRate pcmEnc=$pcmEnc bitrate=$bitrate durMs=$durationMs")
            // Built from the container rate. It is rebuilt whenever the decoder reports its output
            // format.
            ensureResampler(srcRate, ch, outRate)
            if (mime == MediaFormat.MIMETYPE_AUDIO_RAW) {
                // A valid hint from startLocked wins over the width implied by pcmEnc.
                val rawBytes = if (rawBytesHint in 1..4) rawBytesHint else when (pcmEnc) {
                    AudioFormat.ENCODING_PCM_FLOAT -> 4
                    AudioFormat.ENCODING_PCM_24BIT_PACKED -> 3
                    AudioFormat.ENCODING_PCM_32BIT -> 4
                    else -> 2
                }
                // 采样率、位宽、声道都与输出一致时才原样直通
                val direct = bitPerfect && srcRate == outRate && rawBytes == bytesPerSample && ch == outChannels
                if (direct) note("raw 完全直通：${rawBytes * 8} bit / $srcRate Hz / ${ch}ch")
                // After returning, finally still releases the extractor and tears down.
                decodeRawPcm(ex, ch, pcmEnc, outChannels, bytesPerSample, direct, rawBytes)
                return
            }
            val c = MediaCodec.createDecoderByType(mime)
            dec = c
            // 请求解码器输出 float PCM
            var floatOut = false
            // This only asks for float output. floatOut is corrected from the real output format
            // when the decoder reports it.
            runCatching { format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_FLOAT); floatOut = true }
            c.configure(format, null, null, 0)
            c.start()
            // Published for stopLocked, just like extractor.
            codec = c
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (running) {
                if (!inputDone) {
                    // The 2 ms timeouts keep the loop checking running often.
                    val ii = c.dequeueInputBuffer(2000)
                    if (ii >= 0) {
                        val ib = c.getInputBuffer(ii)
                        val n = if (ib == null) -1 else ex.readSampleData(ib, 0)
                        // End-of-stream is queued once, and input stops. The loop keeps draining
                        // output until the decoder returns its end-of-stream buffer.
                        if (n < 0) {
                            c.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            c.queueInputBuffer(ii, 0, n, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val oi = c.dequeueOutputBuffer(info, 2000)
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val of = c.outputFormat
                    // A missing or non-positive count keeps the previous channel count.
                    var newCh = if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) of.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 0
                    if (newCh <= 0) newCh = ch
                    floatOut = of.containsKey(MediaFormat.KEY_PCM_ENCODING) && of.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                    // Rebuilding drops any carry, so the interpolation restarts at the new format.
                    ensureResampler(srcRate, newCh, outRate)
                    note("outFormat ch=$newCh pcmFloat=$floatOut")
                    ch = newCh
                    continue
                }
                if (oi >= 0) {
                    val ob = c.getOutputBuffer(oi)
                    if (ob != null && info.size > 0) {
                        // position and limit restrict the buffer to the valid bytes, and
                        // asFloatBuffer and asShortBuffer start at that position.
                        ob.position(info.offset)
                        ob.limit(info.offset + info.size)
                        // Example: 8192 bytes of float stereo give 2048 samples, so 1024 frames.
                        val samples = if (floatOut) info.size / 4 else info.size / 2
                        val fb: FloatBuffer? = if (floatOut) ob.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer() else null
                        val sb: ShortBuffer? = if (!floatOut) ob.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer() else null
                        val frames = samples / ch
                        if (frames > 0) {
                            val want = frames * ch
                            val out = FloatArray(want)
                            for (i in 0 until want) {
                                out[i] = if (floatOut) fb!!.get(i) else sb!!.get(i) / 32768f
                            }
                            emit(out, frames, ch, outChannels, bytesPerSample)
                        }
                    }
                    // Every output buffer is returned to the decoder, including empty ones.
                    c.releaseOutputBuffer(oi, false)
                    // The end-of-stream buffer exits with running still true and error null, so
                    // finally marks the stream finished.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                }
            }
        } catch (e: Exception) {
            // The message falls back to the exception's class name when it has none.
            error = e.message ?: e.javaClass.simpleName
            note("decode 失败：${e.javaClass.simpleName} ${e.message}")
        } finally {
            // Held under lock so releases from this thread and from stopLocked do not interleave.
            // Both sides null the fields afterwards, this thread only while they hold its own.
            synchronized(lock) {
                // Stop and release run even if the decoder never started. runCatching keeps one
                // failed release from skipping the rest.
                dec?.let { runCatching { it.stop() } }
                dec?.let { runCatching { it.release() } }
                if (codec === dec) codec = null
                ex?.let { runCatching { it.release() } }
                if (extractor === ex) extractor = null
            }
            // A thread that stop() gave up waiting for has had its stream torn down there, and the
            // flags and the session may belong to a newer stream by now.
            if (thread !== Thread.currentThread()) return
            // finished means a natural end. A stop clears running first, and a failure sets error,
            // so neither sets it.
            if (running && error == null) finished = true
            isPlaying = false
            running = false
            started = false
            teardownOnce()
        }
    }

    /**
     * Bytes per sample: 16 gives 2, 24 gives 3, and any other depth, 32 or 20 for example, gives
     * 4.
     */
    private fun depthBytes(depth: Int) = when (depth) { 16 -> 2; 24 -> 3; else -> 4 }

    // AudioFormat 编码 → 位深
    private fun srcDepthOf(pcmEnc: Int) = when (pcmEnc) {
        // Unknown encodings, including -1, fall to 16.
        AudioFormat.ENCODING_PCM_FLOAT -> 32
        AudioFormat.ENCODING_PCM_32BIT -> 32
        AudioFormat.ENCODING_PCM_24BIT_PACKED -> 24
        else -> 16
    }

    /**
     * 线性插值重采样。步长 = src/dst；跨块保留上一块最后一帧（carry）
     * 和小数相位，保证块间连续。
     */
    private class LinearResampler(private val srcRate: Int, private val dstRate: Int, private val ch: Int) {
        /**
         * After each block this lies in 0 up to one step, measured from the carried frame.
         */
        private var pos = 0.0          // 相对当前块首输入帧（carry 在首位）的小数位置
        /**
         * Empty until the first block with at least two frames. After that it holds one frame of
         * ch samples.
         */
        private var carry = FloatArray(0)

        fun process(input: FloatArray, inFrames: Int, emit: (FloatArray, Int) -> Unit) {
            // Empty input or zero channels leaves the state unchanged.
            if (inFrames <= 0 || ch <= 0) return
            val hasCarry = carry.isNotEmpty()
            val total = inFrames + if (hasCarry) 1 else 0
            // A first block with a single frame and no carry emits nothing and keeps no carry.
            if (total < 2) return
            val src = FloatArray(total * ch)
            if (hasCarry) System.arraycopy(carry, 0, src, 0, ch)
            // Input frames follow the carry, so index 0 is the previous block's last frame when
            // there is one.
            System.arraycopy(input, 0, src, if (hasCarry) ch else 0, inFrames * ch)

            // 每个输出帧前进的输入帧数
            val step = srcRate / dstRate.toDouble().coerceAtLeast(1.0)
            // 输出上限
            val maxOut = ((total / step).toInt()) + 2
            val out = FloatArray(maxOut * ch)
            var p = pos
            var n = 0
            // Stopping before total-1 keeps i0+1 inside src. The last frame is only used as a
            // right-hand point and comes back as the carry.
            while (p < total - 1 && n < maxOut) {
                // Example: p = 1.8375 blends frame 1 and frame 2 with weight 0.8375 on frame 2.
                val i0 = p.toInt()
                val f = (p - i0).toFloat()
                val b0 = i0 * ch
                val b1 = (i0 + 1) * ch
                for (c in 0 until ch) {
                    val a = src[b0 + c]
                    val b = src[b1 + c]
                    out[n * ch + c] = a + (b - a) * f
                }
                n++
                p += step
            }
            // Nothing is emitted when the start position is already past the last pair.
            if (n > 0) emit(out, n)
            // 存 carry = 当前块最后一整输入帧；下块从 pos-(total-1) 继续（仍 >=0）
            carry = FloatArray(ch)
            // The last input frame is kept to become index 0 of the next block.
            System.arraycopy(src, (total - 1) * ch, carry, 0, ch)
            // Example: 4 frames at step 0.91875 emit outputs at 0, 0.919, 1.838 and 2.756. p ends
            // at 3.675, so the next block starts at 0.675 past the carried frame.
            pos = (p - (total - 1)).coerceAtLeast(0.0)
        }
    }

    /**
     * probeSource fills frameBytes only for raw PCM. probeDecoded takes bits from srcDepthOf
     * rather than from the container.
     */
    private data class SourceProbe(
        val mime: String,          // audio/raw = 未编码 PCM；audio/decoded = 解码器实测；其余为压缩格式
        val rate: Int,             // 采样率
        val channels: Int,         // 声道数（0=未知）
        val pcmEnc: Int,           // AudioFormat.ENCODING_PCM_*，-1 为未知
        val bits: Int = 0,         // 采样位数（容器声明值可能不准）
        val frameBytes: Int = 0    // raw PCM 首块样本的字节数
    )
}
