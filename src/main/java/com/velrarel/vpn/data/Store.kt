/*
 * Keeps the app's account, server choice, protection switches, split tunneling, notification,
 * theme and language settings in one private SharedPreferences file. Each setting is a property
 * whose getter reads a fixed key with a default and whose setter writes that key with an
 * asynchronous apply. Nothing is cached here: every read goes straight to the preferences, so a
 * value just written is read back at once. Admin settings arrive through applyFeatures and are
 * combined with the user's choice in bosnian. logout clears only the account and server keys.
 */
package com.velrarel.vpn.data

import android.content.Context
import android.content.SharedPreferences
import com.velrarel.vpn.App
import org.json.JSONObject
import java.util.Locale

/** Lokalno spremiste (samo SharedPreferences - bez Room-a). */
object Store {

    /**
     * Opened lazily on first access, so App.application must already be set before any property
     * here is touched.
     */
    private val prefs by lazy { App.application.getSharedPreferences("velrarel", Context.MODE_PRIVATE) }

    /** Spremljeni link. */
    var link: String
        get() = prefs.getString("link", "") ?: ""
        set(v) { prefs.edit().putString("link", v).apply() }

    /** Spremljeni JSON snimak racuna. */
    var accountJson: String
        get() = prefs.getString("account", "") ?: ""
        set(v) { prefs.edit().putString("account", v).apply() }

    /**
     * -1 means no server is chosen, which is also what a read returns after logout removes the
     * key.
     */
    var selectedServer: Int
        get() = prefs.getInt("server", -1)
        set(v) { prefs.edit().putInt("server", v).apply() }

    /** Ime odabrane lokacije. */
    var selectedNameCache: String
        get() = prefs.getString("server_name", "") ?: ""
        set(v) { prefs.edit().putString("server_name", v).apply() }

    var protocol: String
        get() = prefs.getString("protocol", "auto") ?: "auto"
        set(v) { prefs.edit().putString("protocol", v).apply() }

    var autoConnect: Boolean
        get() = prefs.getBoolean("auto_connect", false)
        set(v) { prefs.edit().putBoolean("auto_connect", v).apply() }

    /**
     * Stored as one comma-separated string and parsed with toIntOrNull, so non-numeric pieces are
     * dropped: an empty string reads as an empty set, and {3, 7} is written as "3,7" and read back
     * as {3, 7}.
     */
    var favorites: Set<Int>
        get() = (prefs.getString("favorites", "") ?: "")
            .split(",").mapNotNull { it.toIntOrNull() }.toSet()
        set(v) { prefs.edit().putString("favorites", v.joinToString(",")).apply() }

    // --- Zastita; null = vrijednost nije postavljena ---
    private fun optBool(key: String): Boolean? =
        if (prefs.contains(key)) prefs.getBoolean(key, false) else null

    /**
     * A null value removes the key, so optBool afterwards returns null rather than false; both
     * branches act on the same editor before the single apply.
     */
    private fun setBool(key: String, v: Boolean?) {
        prefs.edit().also { e -> if (v == null) e.remove(key) else e.putBoolean(key, v) }.apply()
    }

    var dnsProtect: Boolean?
        get() = optBool("dns_protect")
        set(v) = setBool("dns_protect", v)

    var ipLeak: Boolean?
        get() = optBool("ip_leak")
        set(v) = setBool("ip_leak", v)

    var webrtc: Boolean?
        get() = optBool("webrtc")
        set(v) = setBool("webrtc", v)

    /** Split tunneling: paketi odabranih aplikacija. */
    var splitApps: Set<String>
        get() = prefs.getStringSet("split_apps", emptySet())?.toSet() ?: emptySet()
        set(v) { prefs.edit().putStringSet("split_apps", v).apply() }

    var splitOn: Boolean
        get() = prefs.getBoolean("split_on", false)
        set(v) { prefs.edit().putBoolean("split_on", v).apply() }

    /** Autostart pri uključenju uređaja. */
    var bootConnect: Boolean
        get() = prefs.getBoolean("boot_connect", false)
        set(v) { prefs.edit().putBoolean("boot_connect", v).apply() }

    /**
     * Defaults to true, unlike most flags here, so a missing key means these notifications are on.
     */
    var notifyDrop: Boolean
        get() = prefs.getBoolean("notify_drop", true)
        set(v) { prefs.edit().putBoolean("notify_drop", v).apply() }

    var notifyExpiry: Boolean
        get() = prefs.getBoolean("notify_expiry", true)
        set(v) { prefs.edit().putBoolean("notify_expiry", v).apply() }

    /**
     * Reads 0 when no day has been recorded.
     */
    var expiryNotifiedDay: Long
        get() = prefs.getLong("expiry_day", 0)
        set(v) { prefs.edit().putLong("expiry_day", v).apply() }

    var accent: String
        get() = prefs.getString("accent", "crvena") ?: "crvena"
        set(v) { prefs.edit().putString("accent", v).apply() }

    var amoled: Boolean
        get() = prefs.getBoolean("amoled", false)
        set(v) { prefs.edit().putBoolean("amoled", v).apply() }

    /** Brend iz spremljenog JSON-a racuna; ako ga nema, zadani naziv. */
    fun brand(context: Context? = null): String =
        runCatching { JSONObject(accountJson).optString("brand") }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Brightway Net"

    /**
     * The context is ignored; returns the cached name, which is empty if none was saved or after
     * logout.
     */
    fun selectedName(context: Context? = null): String = selectedNameCache

    // --- Jezik ---
    /** Korisnikov odabir: "auto" | "bs" | "en". */
    var lang: String
        get() = prefs.getString("lang", "auto") ?: "auto"
        set(v) { prefs.edit().putString("lang", v).apply() }

    /** Uneseni kod preporucitelja. */
    var refCodeInput: String
        get() = prefs.getString("ref_in", "") ?: ""
        set(v) { prefs.edit().putString("ref_in", v).apply() }

    /** Jezik koji je admin odredio za sve korisnike: "auto" | "bs" | "en". */
    var adminLang: String
        get() = prefs.getString("admin_lang", "auto") ?: "auto"
        set(v) { prefs.edit().putString("admin_lang", v).apply() }

    /** Jezik zaključan (korisnik ne može mijenjati) - određuje admin. */
    var langLocked: Boolean
        get() = prefs.getBoolean("lang_locked", false)
        set(v) { prefs.edit().putBoolean("lang_locked", v).apply() }

    /** Obavijesti - određuje admin. */
    var featNotify: Boolean
        get() = prefs.getBoolean("feat_notify", true)
        set(v) { prefs.edit().putBoolean("feat_notify", v).apply() }

    /** Primijeni admin-postavke: jezik + kontrole. */
    fun applyFeatures(f: Features) {
        adminLang = f.langDefault
        // Inverted: a false language flag locks the language so the user cannot change it.
        langLocked = !f.language
        featNotify = f.notify
    }

    /** Da li se prikazuje bosanski - prateći korisnikov odabir i admin-zaključavanje. */
    fun bosnian(): Boolean {
        // Both a lock and the user's "auto" defer to adminLang; for example, lang "en" with
        // langLocked true and adminLang "bs" gives "bs".
        val l = if (langLocked || lang == "auto") adminLang else lang
        // Any other value, including adminLang "auto", falls back to the device locale; a device
        // language of "hr" gives true and "de" gives false.
        return when (l) {
            "bs" -> true
            "en" -> false
            else -> Locale.getDefault().language in setOf("bs", "hr", "sr", "sh", "me")
        }
    }

    /**
     * Clears only link, account, server and server_name; protocol, favorites, protection, language
     * and theme settings survive.
     */
    fun logout() {
        prefs.edit().remove("link").remove("account").remove("server").remove("server_name").apply()
    }
}
