/*
 * Builds the JSON configuration text for one server as a pretty-printed string. `outboundFor`
 * picks one outbound from the server's list and tags it "proxy". `build` wires that tag into the
 * remote DNS detour and the final route, alongside a TUN inbound, a loopback mixed inbound and a
 * "direct" outbound. Each `SecurityOptions` flag adds rules or addresses.
 */
package com.velrarel.vpn.data

import com.velrarel.vpn.App
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Сборка JSON-конфига: транспорты берутся из outbounds сервера;
 *  [SecurityOptions] добавляет правила защиты. */
object ConfigBuilder {
    /**
     * Listen port of the loopback-only mixed inbound tagged "diag-in".
     */
    const val DIAG_PORT = 10808

    fun outboundFor(server: Server, protocol: String): JSONObject {
        val all = (0 until server.outbounds.length()).map { server.outbounds.getJSONObject(it) }
        // Falls back to the first vless outbound, then to the first outbound of any type. For
        // example, "trojan" maps to null, so vless is used. With no outbounds at all, `first()`
        // throws.
        val o = when (protocol) {
            "shadowsocks" -> all.firstOrNull { it.optString("type") == "shadowsocks" }
            "vless" -> all.firstOrNull { it.optString("type") == "vless" }
            else -> null
        } ?: all.firstOrNull { it.optString("type") == "vless" } ?: all.first()
        // The string round-trip makes a new object, so putting "tag" leaves the server's own JSON
        // unchanged.
        return JSONObject(o.toString()).put("tag", "proxy")
    }

    fun logFile(): File = File(App.application.filesDir, "box.log")

    fun build(
        server: Server,
        protocol: String,
        sec: SecurityOptions = SecurityOptions(),
    ): String {
        // The "proxy" detour sends remote lookups through the chosen outbound.
        val remoteDns = JSONObject()
            .put("type", if (sec.dnsProtect) "udp" else "https")
            .put("tag", "remote").put("server", "1.1.1.1").put("detour", "proxy")
        val local = JSONObject().put("type", "local").put("tag", "local")
        // Sniffing and DNS hijack are listed before every reject and direct rule.
        val route = JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        if (sec.ipLeak)   // отсекаем IPv6-трафик
            route.put(JSONObject().put("ip_version", 6).put("action", "reject"))
        if (sec.webrtc) { // WebRTC/STUN — в обход прокси/VPN
            route.put(JSONObject().put("network", "udp")
                .put("port", JSONArray().put(3478).put(3479).put(5349))
                .put("port_range", JSONArray().put("19302:19309"))
                .put("action", "reject"))
            route.put(JSONObject().put("protocol", "stun").put("action", "reject"))
        }
        // Private-range destinations skip the proxy and use the "direct" outbound.
        route.put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))

        // Адрес v6 — только при включённой защите от IP-утечки.
        val tunAddr = JSONArray().put("172.19.0.1/30")
            .apply { if (sec.ipLeak) put("fdfe:dcba:9876::1/126") }
        val tun = JSONObject()
            .put("type", "tun").put("tag", "tun-in").put("address", tunAddr).put("mtu", 9000)
            .put("auto_route", true).put("strict_route", true).put("stack", "mixed")
        // Sorting keeps the output identical for the same package set.
        if (sec.exclude.isNotEmpty())
            tun.put("exclude_package", JSONArray(sec.exclude.sorted()))

        // Unmatched traffic ends at "proxy". DNS resolves IPv4 only.
        return JSONObject()
            .put("log", JSONObject().put("level", "info").put("timestamp", true)
                .put("output", logFile().path))
            .put("dns", JSONObject()
                .put("servers", JSONArray().put(remoteDns).put(local))
                .put("final", "remote").put("strategy", "ipv4_only"))
            .put("inbounds", JSONArray().put(tun)
                .put(JSONObject().put("type", "mixed").put("tag", "diag-in")
                    .put("listen", "127.0.0.1").put("listen_port", DIAG_PORT)))
            .put("outbounds", JSONArray().put(outboundFor(server, protocol))
                .put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject()
                .put("rules", route).put("final", "proxy")
                .put("auto_detect_interface", true).put("default_domain_resolver", "local"))
            .toString(2)
    }
}
