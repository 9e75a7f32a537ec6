/*
 * Turns the optional "features" object of the server reply into a Features value holding
 * section-visibility flags, a DNS filter list, a default language and update settings. Every flag
 * defaults to true, so anything missing keeps its section visible. LoginConfig.parse passes the
 * object in.
 */
package com.velrarel.vpn.data

import org.json.JSONObject

/**
 * Flags visibilité de sections. Default tout-true + parse résilient :
 * si le champ "features" manque côté serveur, l'app garde TOUT visible.
 */
data class Features(
    val killswitch: Boolean = true,
    val dns: Boolean = true,
    val dnsDefault: Boolean = true,
    val split: Boolean = true,
    val ipleak: Boolean = true,
    val ipleakDefault: Boolean = true,
    val webrtc: Boolean = true,
    val webrtcDefault: Boolean = true,
    val boot: Boolean = true,
    val history: Boolean = true,
    val dnsFilters: List<String> = emptyList(),
    val protocol: Boolean = true,
    val ssFallback: Boolean = true,
    val speedtest: Boolean = true,
    val diag: Boolean = true,
    val notify: Boolean = true,
    val look: Boolean = true,
    val language: Boolean = true,
    val langDefault: String = "auto",
    val devices: Boolean = true,
    val support: Boolean = true,
    val updates: Boolean = true,
    val minAndroid: Int = 0,
    val updateMsg: String = "",
) {
    companion object {
        /**
         * Reads each field by its snake_case key and falls back to the constructor's default when
         * the key is absent or of the wrong type, so a partial object only overrides what it
         * contains.
         */
        fun parse(f: JSONObject?): Features {
            if (f == null) return Features()          // résilience : objet absent => tout visible
            // Local shorthand: org.json's optBoolean also accepts the strings "true" and "false",
            // so "dns": "false" hides the DNS section.
            fun g(n: String, d: Boolean) = f.optBoolean(n, d)
            // An empty or whitespace lang_default turns back into "auto", and a missing update_msg
            // yields an empty string rather than null.
            return Features(
                killswitch = g("killswitch", true),
                dns = g("dns", true),
                dnsDefault = g("dns_default", true),
                split = g("split", true),
                ipleak = g("ipleak", true),
                ipleakDefault = g("ipleak_default", true),
                webrtc = g("webrtc", true),
                webrtcDefault = g("webrtc_default", true),
                boot = g("boot", true),
                history = g("history", true),
                dnsFilters = f.optJSONArray("dns_filters").strings(),
                protocol = g("protocol", true),
                ssFallback = g("ss_fallback", true),
                speedtest = g("speedtest", true),
                diag = g("diag", true),
                notify = g("notify", true),
                look = g("look", true),
                language = g("language", true),
                langDefault = f.optString("lang_default", "auto").ifBlank { "auto" },
                devices = g("devices", true),
                support = g("support", true),
                updates = g("updates", true),
                minAndroid = f.optInt("min_android", 0),
                updateMsg = f.optString("update_msg"),
            )
        }
    }
}
