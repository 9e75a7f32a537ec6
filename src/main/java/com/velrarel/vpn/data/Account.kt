/*
 * Turns a JSON account response into an immutable Account snapshot with nested servers, renewal
 * plans, referral info and history, and adds helpers for flag emoji and string arrays. parse
 * builds the server list first and then the Account. Most fields use opt* getters, so an absent
 * key falls back to a default instead of throwing. A malformed document, a server without "id", or
 * an array element that is not an object still throws JSONException.
 */
package com.velrarel.vpn.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field after servers has a default, so callers and tests can build an Account without the
 * optional sections.
 */
data class Account(
    val brand: String,
    val support: String,
    val announce: String,
    val username: String,
    val plan: String,
    val status: String,
    val canConnect: Boolean,
    val expiresAt: Long,
    val createdAt: Long,
    val trafficUsed: Long,
    val trafficLimit: Long,
    val devices: Int,
    val servers: List<Server>,
    val devicesActive: Int = 0,
    val features: Features = Features(),
    val history: List<HistoryItem> = emptyList(),
    /** Подписные тарифы для «Продлить сейчас». */
    val renew: List<RenewPlan> = emptyList(),
    /** Валюта цен тарифов/подписки. */
    val currency: String = "EUR",
    /** Реф-программа: код-приглашение + дни за друга (или null). */
    val ref: RefInfo? = null,
    /** Пользователь на пробном периоде. */
    val isTrial: Boolean = false,
) {
    /** Префикс суммы под валюту. */
    val currencySign: String
        get() = when (currency) {
            "USD" -> "$"
            "CHF" -> "CHF "
            "BAM" -> "KM "
            else -> "€"
        }

    companion object {
        fun parse(json: String): Account {
            val o = JSONObject(json)
            // A missing "servers" key gives an empty list, not an error.
            val arr = o.optJSONArray("servers") ?: JSONArray()
            val list = ArrayList<Server>()
            for (i in 0 until arr.length()) {
                val s = arr.getJSONObject(i)
                // ifBlank maps both an absent "kind" and an explicit empty string to "server", and
                // the port falls back to 443.
                list += Server(
                    id = s.getInt("id"),
                    name = s.optString("name"),
                    city = s.optString("city"),
                    country = s.optString("country"),
                    host = s.optString("host"),
                    port = s.optInt("port", 443),
                    outbounds = s.optJSONArray("outbounds") ?: JSONArray(),
                    kind = s.optString("kind", "server").ifBlank { "server" },
                    tags = s.optJSONArray("tags").strings(),
                    hops = s.optJSONArray("hops")?.let { a ->
                        ArrayList<Pair<String, String>>().apply {
                            // Each hop becomes a (country, city) pair in array order; a missing
                            // "hops" array gives an empty list.
                            for (j in 0 until a.length()) {
                                val h = a.getJSONObject(j)
                                add(h.optString("country") to h.optString("city"))
                            }
                        }
                    } ?: emptyList(),
                )
            }
            // Absent numbers read as zero, so expiresAt 0 or trafficLimit 0 may mean the key was
            // missing. devices defaults to 1 and brand to a fixed name.
            return Account(
                brand = o.optString("brand", "Example Service"),
                support = o.optString("support"),
                announce = o.optString("announce"),
                username = o.optString("username"),
                plan = o.optString("plan"),
                status = o.optString("status"),
                canConnect = o.optBoolean("can_connect"),
                expiresAt = o.optLong("expires_at"),
                createdAt = o.optLong("created_at"),
                trafficUsed = o.optLong("traffic_used"),
                trafficLimit = o.optLong("traffic_limit"),
                devices = o.optInt("devices", 1),
                servers = list,
                devicesActive = o.optInt("devices_active"),
                features = Features.parse(o.optJSONObject("features")),
                renew = o.optJSONArray("renew")?.let { a ->
                    ArrayList<RenewPlan>().apply {
                        // optDouble yields NaN when "price" is missing, so formatting code sees
                        // NaN rather than 0.
                        for (i in 0 until a.length()) {
                            val p = a.getJSONObject(i)
                            add(
                                RenewPlan(
                                    id = p.optInt("id"),
                                    name = p.optString("name"),
                                    days = p.optInt("days"),
                                    price = p.optDouble("price"),
                                )
                            )
                        }
                    }
                } ?: emptyList(),
                currency = o.optString("currency", "EUR"),
                ref = o.optJSONObject("ref")?.let {
                    // ref stays null unless a "ref" object is present; days defaults to 7 when
                    // only the object exists.
                    RefInfo(
                        code = it.optString("code"),
                        days = it.optInt("days", 7),
                        invited = it.optInt("invited"),
                        rewarded = it.optInt("rewarded"),
                    )
                },
                isTrial = o.optBoolean("trial"),
                history = o.optJSONArray("history")?.let { a ->
                    ArrayList<HistoryItem>().apply {
                        for (i in 0 until a.length()) {
                            val h = a.getJSONObject(i)
                            // A history entry without "ts" gets timestamp 0 and keeps its position
                            // in the list.
                            add(HistoryItem(h.optLong("ts"), h.optString("text")))
                        }
                    }
                } ?: emptyList(),
            )
        }
    }
}

/**
 * Each uppercase letter maps to a regional indicator symbol, and a pair of these renders as a
 * flag. For example, "DE" gives 0x1F1E6+3 and 0x1F1E6+4. Lowercase input, other lengths or
 * non-letters return the globe.
 */
fun flagOf(country: String): String {
    if (country.length != 2 || country.any { it !in 'A'..'Z' }) return "🌐"
    val a = Character.toChars(0x1F1E6 + (country[0] - 'A')).concatToString()
    val b = Character.toChars(0x1F1E6 + (country[1] - 'A')).concatToString()
    return a + b
}

/**
 * A null receiver gives an empty list. Non-string elements are converted with optString, and blank
 * results are dropped, so the output can be shorter than the array.
 */
fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
}
