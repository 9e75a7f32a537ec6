package com.velrarel.vpn.data

import java.util.Locale
import org.json.JSONArray

/**
 * A "location" the user picks. `kind == "server"` is a single server;
 * any other kind is a chained setup.
 */
data class Server(
    val id: Int,
    val name: String,
    val city: String,
    val country: String,
    val host: String,
    val port: Int,
    val outbounds: JSONArray,
    val kind: String = "server",
    val tags: List<String> = emptyList(),
    val hops: List<Pair<String, String>> = emptyList(),
) {
    /**
     * Any kind other than exactly "server" counts as a chain.
     */
    val isChain: Boolean get() = kind != "server"

    /** Chain route preview, e.g. "🇦🇹 Austria  →  🇷🇸 Serbia". */
    val route: String get() = hops.joinToString("  →  ") { (code, city) -> flagOf(code) + " " + city }

    /** Localised country name for a 2-letter code, otherwise the server name. */
    val countryName: String get() =
        if (country.length == 2) {
            // A blank display name falls back to the server name.
            Locale("", country)
                .getDisplayCountry(if (Store.bosnian()) Locale("bs") else Locale.ENGLISH)
                .ifBlank { name }
        } else {
            name
        }

    val flag: String get() = flagOf(country)

    fun has(type: String): Boolean {
        // This is a linear scan. getJSONObject throws if an entry is not a JSON object.
        for (i in 0 until outbounds.length()) {
            if (outbounds.getJSONObject(i).optString("type") == type) return true
        }
        return false
    }
}
