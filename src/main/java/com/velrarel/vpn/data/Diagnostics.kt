package com.velrarel.vpn.data

import android.net.NetworkCapabilities
import com.velrarel.vpn.App
import com.velrarel.vpn.BuildConfig
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Connectivity checks: phone internet, reachability of the server, and (-> vpnWorks)
 *  whether traffic really flows through the VPN. */
object Diagnostics {

    data class Result(val name: String, val ok: Boolean, val detail: String)

    /** Host of the "phone internet" probe; the setting points it elsewhere. */
    private val PROBE get() = System.getProperty("velrarel.probe") ?: "1.1.1.1"

    suspend fun run(server: Server?, connected: Boolean): List<Result> {
        val out = mutableListOf<Result>()
        val bs = Store.bosnian()

        // 1) Internet independent of our server/VPN (direct -> Cloudflare)
        val inet = tcp(PROBE, 443)
        /**
         * This check goes direct, not through the proxy, so it works with the VPN down.
         */
        out += Result(if (bs) "Internet na telefonu" else "Phone internet", inet.first, inet.second)

        // 2) Can we reach the selected server?
        if (server != null) {
            val srv = tcp(server.host, server.port)
            out += Result("VPN server ${server.host}:${server.port}", srv.first, srv.second)
        }

        // 3) Does traffic actually flow through the VPN?
        if (connected) {
            out += viaVpn("http://cp.cloudflare.com/generate_204").let {
                Result(if (bs) "Promet kroz VPN" else "Traffic through VPN", it.first, it.second)
            }
            // 4) What exit IP does the internet see?
            out += viaVpn("https://api.ipify.org").let {
                Result(if (bs) "Tvoja IP preko VPN-a" else "Your IP via VPN", it.first, it.second)
            }
        }
        return out
    }

    /** Measures VPN throughput over the local SOCKS5 (10808): HTTPS GET -> download,
     *  POST -> upload. onPhase gets "down"/"up" for progress. Returns Mbps (down,up); -1 on error. */
    suspend fun speed(onPhase: (String) -> Unit): Pair<Double, Double> = withContext(Dispatchers.IO) {
        // If the local proxy is not listening, both phases fail and return -1.
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", ConfigBuilder.DIAG_PORT))
        onPhase("down")
        val down = runCatching {
            val c = URL("https://speed.cloudflare.com/__down?bytes=10000000").openConnection(proxy) as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 20_000
            val t0 = System.nanoTime(); var n = 0L
            // Counts the bytes actually received, so a shortened response still yields a rate for
            // what arrived.
            c.inputStream.use { val buf = ByteArray(65536); while (true) { val r = it.read(buf); if (r < 0) break; n += r } }
            c.disconnect(); mbps(n, System.nanoTime() - t0)
        }.getOrDefault(-1.0)

        onPhase("up")
        val up = runCatching {
            val size = 3_000_000
            val body = ByteArray(size)
            val c = URL("https://speed.cloudflare.com/__up").openConnection(proxy) as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 20_000; c.requestMethod = "POST"; c.doOutput = true
            // Fixed-length mode streams the body instead of buffering it all before sending; the
            // length must equal the bytes written.
            c.setFixedLengthStreamingMode(size)
            val t0 = System.nanoTime()
            c.outputStream.use { it.write(body) }
            // Reading the response code makes the timer wait for the server's reply, not just for
            // the write call to return.
            c.responseCode
            val el = System.nanoTime() - t0
            c.disconnect(); mbps(size.toLong(), el)
        }.getOrDefault(-1.0)
        down to up
    }

    /**
     * Bits per second divided by a million, e.g. 10,000,000 bytes in 2 s gives 80,000,000 / 2 /
     * 1e6 = 40 Mbps. A zero or negative span returns -1, the same value as a failed test.
     */
    private fun mbps(bytes: Long, nanos: Long): Double =
        if (nanos <= 0) -1.0 else (bytes * 8.0) / (nanos / 1e9) / 1e6

    /** Full report: phone/network info + local checks + per-server TCP +
     *  (if connected) VPN traffic/exit IP and the app log tail (errors/warnings). */
    suspend fun report(acc: Account?, connected: Boolean, protocol: String, serverId: Int): JSONObject = coroutineScope {
        val j = JSONObject()
        j.put("os", "android")
        j.put("build", BuildConfig.VERSION_CODE)
        j.put("vpn_on", connected)
        j.put("protocol", protocol)
        j.put("server_id", serverId)
        j.put("network", networkName())

        val inet = tcp(PROBE, 443)
        j.put("internet", JSONObject().put("ok", inet.first).put("detail", inet.second))

        // Per-server TCP — run concurrently. Dedupe multi-preset entries, cap the count.
        val servers = acc?.servers.orEmpty().filter { !it.isChain }.distinctBy { it.host to it.port }.take(20)
        // Every async is started before any await, so the connects overlap; the results keep the
        // order of the servers list.
        val srv = servers.map { s -> async { s to tcp(s.host, s.port) } }.map { it.await() }
        j.put("servers", JSONArray().apply {
            srv.forEach { (s, r) -> put(JSONObject().put("id", s.id).put("host", s.host).put("port", s.port).put("ok", r.first).put("detail", r.second)) }
        })

        if (connected) {
            val traffic = viaVpn("http://cp.cloudflare.com/generate_204")
            j.put("traffic", JSONObject().put("ok", traffic.first).put("detail", traffic.second))
            val ip = viaVpn("https://api.ipify.org")
            // The detail reads "HTTP 200 <body>", so stripping the prefix leaves the exit IP text;
            // any other 2xx code would stay in the string.
            if (ip.first) j.put("ip", ip.second.removePrefix("HTTP 200").trim())
        }

        // Log tail — only WARN/ERROR/FATAL lines, the last 30 of them.
        val errs = logTail(400).lines()
            .filter { it.contains("ERROR") || it.contains("FATAL") || it.contains("WARN") }
            .takeLast(30)
        j.put("errors", JSONArray(errs))
        j
    }

    private fun networkName(): String = runCatching {
        val cm = App.connectivity
        val real = cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }
            .filterNot { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) } // never report our own tunnel as the network
        when {
            // Checked in order, so WiFi wins when WiFi and cellular are both up; no match or any
            // exception gives "".
            real.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) } -> "WiFi"
            real.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) } -> "Mobilni podaci"
            real.any { it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) } -> "Ethernet"
            else -> ""
        }
    }.getOrDefault("")

    /** Measured END-TO-END through the VPN (not assumed from connected==true). */
    suspend fun vpnWorks(): Boolean = viaVpn("http://cp.cloudflare.com/generate_204").first

    fun logTail(lines: Int = 80): String = runCatching {
        // A missing or unreadable log file yields "", which leaves the errors array empty.
        ConfigBuilder.logFile().readLines().takeLast(lines).joinToString("\n")
    }.getOrDefault("")

    /** Raw TCP connect with timeout (no TLS) — measures pure reachability. */
    private suspend fun tcp(host: String, port: Int): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // A timeout, a refused connection or an unresolvable host all come back as false with the
        // exception name.
        runCatching {
            Socket().use { s ->
                val t0 = System.nanoTime()
                s.connect(InetSocketAddress(host, port), 5000)
                // Whole milliseconds, e.g. 12,345,678 ns shows as "12 ms".
                true to "${(System.nanoTime() - t0) / 1_000_000} ms"
            }
        }.getOrElse { false to "${it.javaClass.simpleName}: ${it.message ?: ""}" }
    }

    /** HTTP fetch forced through the local VPN SOCKS5 proxy (127.0.0.1:10808); ok=2xx. */
    private suspend fun viaVpn(url: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        runCatching {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", ConfigBuilder.DIAG_PORT))
            val conn = URL(url).openConnection(proxy) as HttpURLConnection
            conn.connectTimeout = 10_000; conn.readTimeout = 10_000
            try {
                val code = conn.responseCode
                // A missing or unreadable body, such as an error stream or an empty 204, falls
                // back to ""; only the first 60 characters are kept.
                val body = runCatching { conn.inputStream.bufferedReader().use { it.readText() }.trim().take(60) }.getOrDefault("")
                // The outer trim drops the trailing space when the body is empty.
                (code in 200..299) to "HTTP $code $body".trim()
            } finally { conn.disconnect() }
        }.getOrElse { false to "${it.javaClass.simpleName}: ${it.message ?: ""}" }
    }
}
