/*
 * Finds hosts on the local network that accept SMB connections and gives each one a display name
 * when it can. discover runs a TCP probe of port 445 over each local /24 at the same time as an
 * mDNS/DNS-SD browse. Both write into one ConcurrentHashMap keyed by IP, and putIfAbsent means the
 * first writer for an address wins. Only after both finish does a NetBIOS node-status pass over
 * UDP 137 fill in names for entries whose name is still blank. The values are then sorted with
 * named hosts first.
 */
package com.pelnevel.player.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import com.pelnevel.player.log.AppLog
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore

/**
 * Обнаружение SMB-серверов в локальной сети.
 * Два независимых способа, результаты объединяются (дедупликация по адресу):
 *  1) сканирование /24 на порт 445 с параллельными коннектами (сканирует
 *     активные IPv4-подсети, не более 3);
 *  2) mDNS-поиск через NsdManager (отдаёт адрес и имя службы).
 * NetBIOS-имя получаем отдельным проходом по NBSTAT (UDP 137)
 * для найденных хостов — чтобы показать имя, а не IP.
 */
object SmbDiscovery {

    private const val TAG = ""

    data class Found(val host: String, val name: String, val via: String) {
        val title: String get() = name.ifBlank { host }
    }

    /**
     * timeoutMs bounds only the mDNS browse; a subnet scan runs about 8 rounds of 32 connects,
     * each at most 240 ms, and the name pass adds up to about 800 ms.
     */
    suspend fun discover(ctx: Context, timeoutMs: Long = 3500): List<Found> =
        withContext(Dispatchers.IO) {
            // Scan coroutines on IO threads and NsdManager callbacks write here concurrently, so
            // the map must be thread-safe.
            val found = ConcurrentHashMap<String, Found>()  // ключ — IP
            val subnets = localSubnets()
            AppLog.i(TAG, "start: subnets=${subnets.joinToString()}")

            // coroutineScope returns only when every scan job and the mDNS job are done, so the
            // name pass below sees the addresses they found.
            coroutineScope {
                // Сканирование и mDNS — параллельно. Сканирование портов не
                // требует разрешения узлов (коннект сразу по IP); mDNS тоже
                // отдаёт адрес сразу, имена достанем отдельными пробами потом.
                subnets.forEach { net -> launch { scanTcp(net, found) } }
                launch { mdns(ctx, found, timeoutMs) }
            }
            // Теперь имена для всех найденных по адресу — короткими UDP-пробами.
            namesByNbns(found)

            AppLog.i(TAG, "done: ${found.keys.joinToString()}")
            found.values.sortedWith(compareBy({ it.name.isBlank() }, { it.host }))
        }

    /** /24 подсети активных (подключённых) IPv4-интерфейсов, не более трёх. */
    private fun localSubnets(): List<String> {
        // The set drops repeated prefixes from several addresses and keeps discovery order, so
        // take(3) keeps the first three distinct prefixes.
        val out = LinkedHashSet<String>()
        // An enumeration failure keeps whatever was collected so far; an empty result means no TCP
        // scan, only mDNS.
        runCatching {
            for (nif in NetworkInterface.getNetworkInterfaces()) {
                if (!nif.isUp || nif.isLoopback) continue
                for (addr in nif.inetAddresses) {
                    if (addr is Inet4Address) {
                        // Kotlin bytes are signed, so masking turns -64 into 192.
                        val b = addr.address.map { it.toInt() and 0xFF }
                        if (b[0] == 169 && b[1] == 254) continue   // APIPA
                        if (b[0] == 127) continue                  // loopback
                        out += "${b[0]}.${b[1]}.${b[2]}"
                    }
                }
            }
        }
        return out.toList().take(3)
    }

    /** Параллельный скан .1-.254 на порт 445 с коротким таймаутом. */
    private suspend fun scanTcp(subnet: String, out: ConcurrentHashMap<String, Found>) {
        // The semaphore is per subnet, so three subnets allow up to 96 connects in flight.
        val sem = Semaphore(32)
        coroutineScope {
            (1..254).map { last ->
                async(Dispatchers.IO) {
                    // All 254 coroutines start at once, but only 32 get past here; release in
                    // finally returns the permit on cancellation or error.
                    sem.acquire()
                    try {
                        val ip = "$subnet.$last"
                        // putIfAbsent keeps an mDNS entry that already arrived with a name.
                        if (portOpen(ip, 445, 240)) out.putIfAbsent(ip, Found(ip, "", ""))
                    } finally { sem.release() }
                }
            }.awaitAll()
        }
    }

    /**
     * Refused, timed out and unreachable all count as closed; use closes the socket either way.
     */
    private fun portOpen(ip: String, port: Int, timeout: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress(ip, port), timeout); true }
    }.getOrDefault(false)

    private suspend fun mdns(ctx: Context, out: ConcurrentHashMap<String, Found>, timeoutMs: Long) {
        // MulticastLock на время поиска; если лок получить не удалось (null),
        // поиск всё равно идёт.
        val lock = runCatching {
            val wifi = ctx.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
            wifi?.createMulticastLock("").also { l ->
                l?.setReferenceCounted(false)
                l?.acquire()
            }
        }.getOrNull()
        // Nothing resumes on a found service, so the browse usually ends by this timeout, whose
        // cancellation stops discovery through invokeOnCancellation.
        try { withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Unit> { cont ->
                val nsd = ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager
                    ?: return@suspendCancellableCoroutine cont.resume(Unit)
                val listener = object : NsdManager.DiscoveryListener {
                    override fun onStartDiscoveryFailed(service: String, err: Int) {
                        runCatching { nsd.stopServiceDiscovery(this) }
                        // The isActive check prevents a second resume, which would throw.
                        if (cont.isActive) cont.resume(Unit)
                    }
                    override fun onStopDiscoveryFailed(service: String, err: Int) {}
                    override fun onDiscoveryStarted(service: String) {}
                    override fun onDiscoveryStopped(service: String) {
                        if (cont.isActive) cont.resume(Unit)
                    }
                    override fun onServiceLost(info: NsdServiceInfo?) {}
                    override fun onServiceFound(info: NsdServiceInfo?) {
                        if (info == null) return
                        runCatching {
                            // Any exception from resolveService is dropped, so one bad service
                            // does not end the browse.
                            nsd.resolveService(info, object : NsdManager.ResolveListener {
                                override fun onResolveFailed(i: NsdServiceInfo?, err: Int) {}
                                override fun onServiceResolved(res: NsdServiceInfo?) {
                                    // If the scan already stored this IP with a blank name,
                                    // putIfAbsent keeps that entry, and the name is left to the
                                    // NetBIOS pass.
                                    val ip = res?.host?.hostAddress ?: return
                                    val nm = res.serviceName ?: ""
                                    out.putIfAbsent(ip, Found(ip, nm, ""))
                                }
                            })
                        }
                    }
                }
                runCatching {
                    @Suppress("DEPRECATION")
                    nsd.discoverServices("", NsdManager.PROTOCOL_DNS_SD, listener)
                }.onFailure { e ->
                    AppLog.w(TAG, "mdns failed: ${e.message}")
                    // A failure to start discovery resumes at once instead of waiting out the
                    // timeout.
                    if (cont.isActive) cont.resume(Unit)
                }
                cont.invokeOnCancellation { runCatching { nsd.stopServiceDiscovery(listener) } }
            }
        } } finally {
            // The release is in finally, so the lock is freed on timeout or cancellation too.
            runCatching { lock?.release() }
        }
    }

    /** Для всех найденных ip — короткий NBSTAT параллельно; имя ставится, если его ещё нет. */
    private suspend fun namesByNbns(out: ConcurrentHashMap<String, Found>) {
        // Taking a key snapshot lets the probes iterate while entries are being replaced.
        val todo = out.keys.toList()
        if (todo.isEmpty()) return
        coroutineScope {
            todo.map { ip ->
                async(Dispatchers.IO) {
                    // A null result from a timeout or error leaves the entry unchanged.
                    val nb = nbName(ip, 800) ?: return@async
                    // computeIfPresent replaces the entry atomically and keeps a name already set
                    // by mDNS.
                    out.computeIfPresent(ip) { _, f ->
                        if (f.name.isBlank()) f.copy(name = nb) else f
                    }
                }
            }.awaitAll()
        }
    }

    // ---------- NetBIOS Node Status (UDP 137) ----------

    /** Вернуть NetBIOS-имя хоста или null за таймаут. */
    private fun nbName(ip: String, timeoutMs: Long): String? = runCatching {
        val query = nbstatQuery()
        DatagramSocket().use { s ->
            s.soTimeout = timeoutMs.toInt()
            s.send(DatagramPacket(query, query.size, InetAddress.getByName(ip), 137))
            // A longer datagram is truncated; the parser bounds every read by pkt.length.
            val buf = ByteArray(2048)
            val pkt = DatagramPacket(buf, buf.size)
            s.receive(pkt)
            parseNbstat(buf, pkt.length)
        }
    }.getOrNull()

    /** Node-status-запрос (NBSTAT, имя "*"). */
    private fun nbstatQuery(): ByteArray {
        // Имя "*" закодировано как NetBIOS half-ASCII (32 байта).
        val name = ByteArray(16); name[0] = '*'.code.toByte()
        val enc = ByteArray(32)
        for (i in 0 until 16) {
            // Half-ASCII splits each byte into two nibbles added to 'A': '*' (0x2A) becomes "CK",
            // and each zero padding byte becomes "AA".
            val b = name[i].toInt() and 0xFF
            enc[i * 2]     = ('A' + (b shr 4)).code.toByte()
            enc[i * 2 + 1] = ('A' + (b and 0x0F)).code.toByte()
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())
        // 32 is the label length byte, and the trailing 0 is the empty root label ending the name.
        out.write(32); out.write(enc); out.write(0)  // имя
        out.write(byteArrayOf())
        return out.toByteArray()
    }

    /** Достать первое уникальное имя (суффикс 0x00 или 0x20) из ответа. */
    private fun parseNbstat(data: ByteArray, len: Int): String? {
        // The header is 12 bytes; the big-endian counts at offsets 4 and 6 are the question and
        // answer counts.
        if (len < 12) return null
        fun u16(o: Int) = ((data[o].toInt() and 0xFF) shl 8) or (data[o + 1].toInt() and 0xFF)
        val qd = u16(4); val an = u16(6); var p = 12
        // Each question name is skipped label by label up to its zero byte, then 5 more bytes
        // cover that zero, the type and the class.
        repeat(qd) { while (p < len && data[p].toInt() != 0) p += (data[p].toInt() and 0xFF) + 1; p += 5 }
        repeat(an) {
            if (p >= len) return null
            // A compressed owner name (top two bits set) takes 2 bytes; otherwise a full encoded
            // name of 34 bytes is assumed (length byte, 32 characters, terminator).
            p += if ((data[p].toInt() and 0xC0) == 0xC0) 2 else 34
            // Type, class, TTL and data length take 10 bytes, and the data length sits at offset
            // 8.
            if (p + 10 > len) return null
            val rdl = u16(p + 8); p += 10
            if (p + rdl > len) return null
            // RDATA begins with a name count; each entry is 18 bytes: 15 name bytes, a suffix byte
            // and two flag bytes.
            val n = data[p].toInt() and 0xFF; var e = p + 1
            repeat(n) {
                // Once an entry would run past RDATA, e stops advancing, so every later iteration
                // is skipped too.
                if (e + 18 > p + rdl) return@repeat
                val name = String(data, e, 15, Charsets.US_ASCII).trim(*charArrayOf())
                val suffix = data[e + 15].toInt() and 0xFF
                val gFlags = ((data[e + 16].toInt() and 0xFF) shl 8) or (data[e + 17].toInt() and 0xFF)
                e += 18
                val group = (gFlags and 0x8000) != 0
                // This returns the first unique entry with suffix 0x00 or 0x20; group names (high
                // flag bit set) and browse-master entries are passed over.
                if (!group && (suffix == 0x00 || suffix == 0x20) && name.isNotBlank() &&
                    !name.startsWith("__MSBROWSE")) return name
            }
            // p moves to the next answer; null results when no answer holds a match.
            p += rdl
        }
        return null
    }
}
