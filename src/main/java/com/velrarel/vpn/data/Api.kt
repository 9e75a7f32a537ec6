/*
 * Calls the server over HTTP and measures TCP reachability of host:port pairs. GET calls (config,
 * fetch) throw on any non-200 status. POST calls share postJson, which pairs the status with a
 * parsed JSON body, and each caller throws using the server's "error" text when there is one.
 * normalize reduces user input to a base link, and fetch, sendDiag and renew add paths to it.
 * Blocking I/O runs on Dispatchers.IO, and each connection is disconnected in finally.
 */
package com.velrarel.vpn.data

import android.net.Uri
import android.util.Log
import com.velrarel.vpn.BuildConfig
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client for the Velrarel server, built on plain HttpURLConnection.
 */
object Api {
    /**
     * As a getter, the system property is read again on each use, so it can override PANEL_URL at
     * runtime.
     */
    private val HUB get() = System.getProperty("velrarel.hub") ?: BuildConfig.PANEL_URL
    private const val UA = "VeltrixVPN/Android/${BuildConfig.VERSION_CODE}"

    /** App config from the hub. */
    suspend fun config(): String = withContext(Dispatchers.IO) {
        val c = URL("$HUB/app/config").openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 10000; c.setRequestProperty("User-Agent", UA)
        try {
            // error throws IllegalStateException, and the finally block still disconnects.
            if (c.responseCode != 200) error("HTTP ${c.responseCode}")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
    }

    /** Accepts a plain https://host/s/<token> link or a velrarel://open?url= deep link. */
    fun normalize(input: String): String? {
        val s = input.trim()
        val extracted = if (s.startsWith("velrarel://")) {
            // A deep link without a url parameter returns null rather than falling back to the raw
            // input.
            Uri.parse(s).getQueryParameter("url") ?: return null
        } else s
        return Regex("(https?://[^\\s]+?/s/[A-Za-z0-9_-]{8,40})").find(extracted)?.groupValues?.get(1)
    }

    /** Account data from link + /app. */
    suspend fun fetch(link: String): String = withContext(Dispatchers.IO) {
        val c = URL("$link/app").openConnection() as HttpURLConnection
        c.connectTimeout = 10000; c.readTimeout = 15000; c.setRequestProperty("User-Agent", UA)
        try {
            when (c.responseCode) {
                200 -> c.inputStream.bufferedReader().use { it.readText() }
                // A 404 gets its own message so callers can tell a missing account from other
                // failures.
                404 -> error("not_found")
                else -> error("HTTP ${c.responseCode}")
            }
        } finally { c.disconnect() }
    }

    private suspend fun postJson(url: String, body: String): Pair<Int, JSONObject> =
        withContext(Dispatchers.IO) {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 10000; c.readTimeout = 20000
            c.requestMethod = "POST"; c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("User-Agent", UA)
            try {
                c.outputStream.use { it.write(body.toByteArray()) }
                val code = c.responseCode
                // For codes of 400 and above, the body is read from errorStream, which can be null
                // and then becomes "{}".
                val txt = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()
                    ?.use { it.readText() } ?: "{}"
                // A body that is not JSON becomes an empty object, so callers fall back to "HTTP
                // code".
                code to (runCatching { JSONObject(txt) }.getOrDefault(JSONObject()))
            } finally { c.disconnect() }
        }

    /** Posts a diagnostic report to link + /diag. */
    suspend fun sendDiag(link: String, report: JSONObject) {
        val (code, json) = postJson("$link/diag", report.toString())
        if (code != 200) error(json.optString("error").ifBlank { "HTTP $code" })
    }

    /** Auto-trial: POST /trial, returns the new account link. */
    suspend fun trial(device: String, ref: String): String {
        val body = JSONObject().put("device", device).put("ref", ref).put("app", "android").toString()
        val (code, json) = postJson("$HUB/trial", body)
        if (code != 200) error(json.optString("error").ifBlank { "HTTP $code" })
        // getString throws if a 200 reply has no link.
        return json.getString("link")
    }

    /** In-app renewal: POST /renew, returns the payment url. */
    suspend fun renew(link: String, planId: Int): String {
        val (code, json) = postJson(
            "$link/renew", JSONObject().put("plan_id", planId).toString()
        )
        if (code != 200) error(json.optString("error").ifBlank { "HTTP $code" })
        return json.getString("url")
    }

    /**
     * TCP connect latency to host:port in ms, first success of up to 3 attempts,
     * -1 = unreachable.
     */
    suspend fun ping(host: String, port: Int): Int = withContext(Dispatchers.IO) {
        // The first attempt waits up to 3 s and retries up to 5 s, so an unreachable host takes up
        // to 13 s.
        repeat(3) { attempt ->
            runCatching {
                Socket().use { s ->
                    val t0 = System.nanoTime()
                    s.connect(InetSocketAddress(host, port), if (attempt == 0) 3000 else 5000)
                    // Returns from ping on the first success. The floor of 1 keeps a 0.4 ms
                    // connect from reporting 0.
                    return@withContext ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
                }
            }.onFailure { Log.w("Velrarel", "ping $host:$port", it) }
        }
        -1
    }
}
