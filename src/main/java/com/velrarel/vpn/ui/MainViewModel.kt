/*
 * Holds the UI state of a VPN client as state flows and turns user actions into account, server
 * and tunnel operations. Most fields are seeded from Store at construction, and setters write both
 * the flow and Store so values survive restarts; tunnel status, errors and the always-on flags
 * come from VpnState. Login and refresh fetch account JSON from the saved access link, parse it,
 * apply its feature flags and then ping every server. Connecting runs prepare, which checks the
 * account and writes the engine config, then starts BoxService and watchConnection, which may
 * switch auto mode to Shadowsocks once. Setting changes made while connected go through reconnect,
 * which stops the tunnel, waits for it and starts again.
 */
package com.velrarel.vpn.ui

import android.net.TrafficStats
import android.os.Process
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.velrarel.vpn.App
import com.velrarel.vpn.BuildConfig
import com.velrarel.vpn.bg.BoxService
import com.velrarel.vpn.bg.Status
import com.velrarel.vpn.bg.VpnState
import com.velrarel.vpn.data.Account
import com.velrarel.vpn.data.Api
import com.velrarel.vpn.data.ConfigBuilder
import com.velrarel.vpn.data.Diagnostics
import com.velrarel.vpn.data.Features
import com.velrarel.vpn.data.LoginConfig
import com.velrarel.vpn.data.Notifier
import com.velrarel.vpn.data.SecurityOptions
import com.velrarel.vpn.data.Server
import com.velrarel.vpn.data.Store
import com.velrarel.vpn.data.UpdateInfo
import com.velrarel.vpn.data.Updater
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainViewModel : ViewModel() {
    /**
     * The cached account JSON is parsed once at construction; a blank cache or a parse failure
     * leaves the account null instead of throwing.
     */
    val account = MutableStateFlow<Account?>(Store.accountJson.takeIf { it.isNotBlank() }?.let { runCatching { Account.parse(it) }.getOrNull() })
    /**
     * Login state follows the saved access link alone, so a stored link whose cached account
     * failed to parse still counts as logged in and gets a silent refresh in init.
     */
    val loggedIn = MutableStateFlow(Store.link.isNotBlank())
    val loading = MutableStateFlow(false)
    val message = MutableStateFlow<String?>(null)
    /**
     * Maps server id to ping result in milliseconds; entries are added as each ping completes, and
     * currentServer skips negative values.
     */
    val pings = MutableStateFlow<Map<Int, Int>>(emptyMap())
    val selected = MutableStateFlow(Store.selectedServer)
    val favorites = MutableStateFlow(Store.favorites)
    val protocol = MutableStateFlow(Store.protocol)
    val autoConnect = MutableStateFlow(Store.autoConnect)
    val speed = MutableStateFlow(Speed())

    val status: StateFlow<Status> = VpnState.status
    val error: StateFlow<String?> = VpnState.error
    /**
     * Rebuilt from the account on login, refresh and every security toggle, so it reflects Store
     * values as of those moments.
     */
    val sec = MutableStateFlow(SecurityOptions.from(account.value))
    val splitOn = MutableStateFlow(Store.splitOn)
    val bootConnect = MutableStateFlow(Store.bootConnect)
    val notifyDrop = MutableStateFlow(Store.notifyDrop)
    val notifyExpiry = MutableStateFlow(Store.notifyExpiry)
    val alwaysOn: StateFlow<Boolean> = VpnState.alwaysOn
    val lockdown: StateFlow<Boolean> = VpnState.lockdown
    val update = MutableStateFlow<UpdateInfo?>(null)
    val updateDismissed = MutableStateFlow(false)
    val updateProgress = MutableStateFlow<Float?>(null)   // null = not started, 0..1
    val loginCfg = MutableStateFlow(LoginConfig())   // remote login config
    val mustUpdate = MutableStateFlow<String?>(null)  // force-update blocker message
    val langChanged = MutableStateFlow(0)  // bump when the language changes → UI recomposes
    var langHandled = 0

    init {
        // Apply cached feature flags on start.
        account.value?.let { applyFeatures(it.features) }
        // Check for updates unless the plan disables it.
        if (account.value?.features?.updates != false) checkUpdate()
        // A silent refresh replaces the cached account shown so far; its errors reach the user
        // only when the link is reported invalid.
        if (loggedIn.value) refresh(silent = true)

        // Pre-login config. Failures are ignored.
        viewModelScope.launch {
            runCatching { LoginConfig.parse(Api.config()) }.getOrNull()?.let { cfg ->
                loginCfg.value = cfg
                // Pre-login flags apply only while logged out, so they never overwrite the flags
                // of a logged-in account.
                if (!loggedIn.value) applyFeatures(cfg.features)
            }
        }

        // live speed while connected (1 Hz)
        viewModelScope.launch {
            // The counters are per UID, so the readings cover only traffic counted for this app's
            // UID.
            val uid = Process.myUid()
            var rx = TrafficStats.getUidRxBytes(uid)
            var tx = TrafficStats.getUidTxBytes(uid)
            while (true) {
                delay(1000)
                val nrx = TrafficStats.getUidRxBytes(uid)
                val ntx = TrafficStats.getUidTxBytes(uid)
                // Example: rx going from 1,000,000 to 1,250,000 gives 250,000 bytes for that
                // second; a counter that drops yields 0. While not Started the speed is zero, but
                // the baselines still advance, so the first second after connecting does not count
                // earlier traffic.
                speed.value = if (status.value == Status.Started)
                    Speed((nrx - rx).coerceAtLeast(0), (ntx - tx).coerceAtLeast(0)) else Speed()
                rx = nrx; tx = ntx
            }
        }
        // refresh account every 10 min
        viewModelScope.launch {
            while (true) {
                // 600,000 ms is ten minutes; the loop runs for as long as viewModelScope lives.
                delay(600_000)
                if (loggedIn.value) refresh(silent = true)
            }
        }
    }

    /** Logs in with the access link; the input is normalized first. */
    fun login(input: String, onDone: () -> Unit = {}) {
        // A null from normalize rejects the input at once, with no network call and no loading
        // state.
        val url = Api.normalize(input)
        if (url == null) {
            message.value = t(
                "That doesn't look like your access link. Copy it again or scan the QR code.",
                "To nije ispravan pristupni link. Kopiraj ga ponovo ili skeniraj QR kod."
            )
            return
        }
        viewModelScope.launch {
            loading.value = true
            try {
                val json = Api.fetch(url)
                val acc = Account.parse(json)
                // The link and JSON are stored only after parsing succeeds, so a bad response
                // leaves the previously saved login in place.
                Store.link = url
                Store.accountJson = json
                account.value = acc
                sec.value = SecurityOptions.from(acc)
                applyFeatures(acc.features)
                loggedIn.value = true
                message.value = null
                pingAll()
                onDone()
            } catch (e: Exception) {
                // An exception whose message is exactly "not_found" is treated as an unknown
                // account; any other failure is shown as a connection problem with its message
                // appended, and onDone is not called.
                message.value = if (e.message == "not_found")
                    t("Account not found. Ask support for a new link.", "Nalog nije pronađen. Traži novi link od podrške.")
                else t("Can't reach the server. Check your internet.", "Ne mogu dohvatiti nalog. Provjeri internet.") + " (${e.message})"
            } finally {
                loading.value = false
            }
        }
    }

    /** Free trial: the server issues a key for this device, then we log in with it. */
    fun trial(ref: String) {
        viewModelScope.launch {
            loading.value = true
            try {
                // If ANDROID_ID is null, a random UUID is used instead, which gives a different
                // device id on each call.
                val id = Settings.Secure.getString(
                    App.application.contentResolver, Settings.Secure.ANDROID_ID,
                ) ?: UUID.randomUUID().toString()
                // Hashed device id, prefixed "a-".
                val deviceId = "a-" + MessageDigest.getInstance("SHA-256")
                    .digest("velrarel:$id".toByteArray()).joinToString("") { "%02x".format(it) }.take(40)
                // The device id is "a-" plus the first 40 hex characters of a SHA-256 digest over
                // the prefixed id, 42 characters in all; only this value, not the raw id, is
                // passed to the API.
                val code = Api.trial(deviceId, ref.trim())
                Store.refCodeInput = ref.trim()
                // The trial key is passed to login, which normalizes it and manages loading in its
                // own coroutine.
                loading.value = false
                login(code)
            } catch (e: Exception) {
                // Error text from the exception is shown as it is; the fixed text appears only
                // when the exception has no message.
                message.value = e.message ?: t("Trial is not available.", "Probni nalog trenutno nije dostupan.")
            } finally {
                loading.value = false
            }
        }
    }

    fun renew(planId: Int, onUrl: (String) -> Unit) {
        // Without a saved link renew returns silently and onUrl is never called.
        val url = Store.link.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            loading.value = true
            try {
                // onUrl receives the URL the API returns for this plan; a failure shows the
                // exception message instead.
                onUrl(Api.renew(url, planId))
            } catch (e: Exception) {
                message.value = e.message
            } finally {
                loading.value = false
            }
        }
    }

    /** Apply remote feature flags; handle force-update and language changes. */
    private fun applyFeatures(f: Features) {
        // The language is read before Store.applyFeatures so that a change made by the new flags
        // can be detected afterwards.
        val wasBs = Store.bosnian()
        Store.applyFeatures(f)
        // Any minAndroid above this build blocks connecting, using the server message when it is
        // non-blank.
        mustUpdate.value = if (f.minAndroid > BuildConfig.VERSION_CODE) {
            f.updateMsg.takeIf { it.isNotBlank() }
                ?: t(
                    "This version no longer works. Please update.",
                    "Ova verzija aplikacije više ne radi. Ažuriraj na novu verziju."
                )
        } else null
        // A forced update means there is an update — fetch it so the user can download it.
        if (mustUpdate.value != null && update.value == null) checkUpdate()
        // Language changed: bump so the UI recomposes.
        if (Store.bosnian() != wasBs) langChanged.value++
    }

    // ---- selection & protocol ----
    /** Protocol the user chose, without fallback.
     *  Plans that lock the protocol always use "auto". */
    private fun chosenProtocol(): String =
        if (account.value?.features?.protocol == false) "auto" else protocol.value

    /** Protocol actually used this session (adds auto's one-time fallback). */
    private fun effectiveProtocol(): String = if (fallbackSS && chosenProtocol() == "auto") "shadowsocks" else chosenProtocol()

    /** Auto switches to Shadowsocks once when VLESS can't actually carry traffic
     *  on this network. Checked on the real tunnel: VLESS can connect but die later. */
    private var fallbackSS = false
    /**
     * Called after each start. It polls up to 100 times at 100 ms, then acts only in auto mode
     * before any fallback, which also keeps the reconnect it triggers from being tested again.
     */
    private fun watchConnection() {
        viewModelScope.launch {
            // Wait up to 10 s for the tunnel to start.
            var n = 0
            while (status.value != Status.Started && n++ < 100) delay(100)
            if (status.value != Status.Started) return@launch
            if (chosenProtocol() != "auto" || fallbackSS) return@launch
            delay(2500)                                  // let it settle
            if (status.value != Status.Started) return@launch
            // One retry: a single slow exchange must not force a protocol change.
            var works = Diagnostics.vpnWorks()
            // Only two failed checks, about three seconds apart, lead to a fallback or a warning.
            if (!works) { delay(3000); works = Diagnostics.vpnWorks() }
            val hasSS = currentServer()?.has("shadowsocks") == true
            // A missing features object counts as allowing the fallback.
            val allowedSS = account.value?.features?.ssFallback ?: true
            if (!works && hasSS && allowedSS) {
                fallbackSS = true
                message.value = t("VLESS is blocked on this network. Switching to Shadowsocks…", "VLESS ne prolazi na ovoj mreži. Prebacujem na Shadowsocks…")
                // fallbackSS stays set until select, setProtocol or stop clears it, so later
                // reconnects keep using Shadowsocks.
                reconnect()
            } else if (!works) {
                message.value = t(
                    "Connected, but traffic does not pass. Open Account → Connection test.",
                    "Spojeno, ali promet ne prolazi. Otvori Nalog → Dijagnostika veze."
                )
            }
        }
    }

    fun refresh(silent: Boolean = false) {
        // Does nothing without a saved link, which is why init and the timer also check loggedIn.
        val url = Store.link.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            if (!silent) loading.value = true
            try {
                val json = Api.fetch(url)
                val acc = Account.parse(json)
                Store.accountJson = json
                account.value = acc
                sec.value = SecurityOptions.from(acc)
                applyFeatures(acc.features)
                // Expiry notification runs on each successful refresh; login does not call it.
                Notifier.expiry(App.application, acc)
                pingAll()
            } catch (e: Exception) {
                // An invalid link is reported even for silent refreshes, but the saved link is
                // kept.
                if (e.message == "not_found") message.value = t("Your access link is no longer valid.", "Tvoj pristupni link više ne važi.")
                else if (!silent) message.value = t("Can't refresh account.", "Ne mogu osvježiti nalog.")
            } finally {
                loading.value = false
            }
        }
    }

    fun pingAll() {
        val servers = account.value?.servers ?: return
        viewModelScope.launch {
            // Each server gets its own child coroutine so one slow ping does not delay the others;
            // later results for the same id replace earlier ones.
            servers.forEach { s ->
                launch {
                    val ms = Api.ping(s.host, s.port)
                    pings.value = pings.value + (s.id to ms)
                }
            }
        }
    }

    fun currentServer(): Server? {
        val servers = account.value?.servers ?: return null
        if (servers.isEmpty()) return null
        // Example: with no matching selection and pings {1: 80, 2: -1, 3: 40} over non-chain
        // servers 1, 2 and 3, server 3 is chosen. An unpinged server counts as 9999 ms, and if
        // every server is negative the first non-chain one is used. Chain servers are candidates
        // only when all servers are chains.
        return servers.find { it.id == selected.value }
            ?: run {
                val p = pings.value
                val plain = servers.filter { !it.isChain }.ifEmpty { servers }
                plain.filter { (p[it.id] ?: 9999) >= 0 }.minByOrNull { p[it.id] ?: 9999 }
                    ?: plain.first()
            }
    }

    fun select(id: Int) {
        // Clearing the fallback lets the newly selected server try the chosen protocol again.
        fallbackSS = false
        selected.value = id; Store.selectedServer = id
        if (status.value == Status.Started) reconnect()
    }

    // ---- favorites ----
    fun toggleFavorite(id: Int) {
        val s = favorites.value.toMutableSet()
        // add returns false when the id is already present, so one call flips membership: toggling
        // 2 in {1, 2} gives {1}.
        if (!s.add(id)) s.remove(id)
        favorites.value = s; Store.favorites = s
    }

    fun setProtocol(p: String) {
        fallbackSS = false
        protocol.value = p; Store.protocol = p
        if (status.value == Status.Started) reconnect()
    }

    // ---- security toggles (rebuild config live) ----
    fun setDns(v: Boolean) { Store.dnsProtect = v; secChanged() }
    fun setIpLeak(v: Boolean) { Store.ipLeak = v; secChanged() }
    fun setWebrtc(v: Boolean) { Store.webrtc = v; secChanged() }
    fun setSplitOn(v: Boolean) { Store.splitOn = v; splitOn.value = v; secChanged() }
    fun setSplitApps(apps: Set<String>) { Store.splitApps = apps; secChanged() }
    fun setBoot(v: Boolean) { Store.bootConnect = v; bootConnect.value = v }
    fun setNotifyDrop(v: Boolean) { Store.notifyDrop = v; notifyDrop.value = v }
    fun setNotifyExpiry(v: Boolean) { Store.notifyExpiry = v; notifyExpiry.value = v }
    fun setAutoConnect(v: Boolean) { autoConnect.value = v; Store.autoConnect = v }

    /**
     * sec is rebuilt from the account after Store holds the new toggle, and a running tunnel
     * restarts so the engine config picks up the change. The boot, notification and auto-connect
     * setters skip this step.
     */
    private fun secChanged() {
        sec.value = SecurityOptions.from(account.value)
        if (status.value == Status.Started) reconnect()
    }

    /** true if ready to start; writes the config file. */
    fun prepare(): Boolean {
        val a = account.value
        // The checks run in this order, so a forced update is reported before an expired plan, and
        // the config file is written only when all of them pass.
        if (a == null) { message.value = t("Log in first.", "Prvo se prijavi."); return false }
        // enforce remotely-forced update before allowing any connect
        mustUpdate.value?.let { message.value = it; return false }
        if (!a.canConnect) {
            // "expired" and "grace" give the same text, and any status not listed gets the
            // disabled message.
            message.value = when (a.status) {
                "expired" -> t(
                    "Your subscription has expired. Renew it to connect.",
                    "Pretplata je istekla. Produži je da se možeš spojiti."
                )
                "grace" -> t(
                    "Your subscription has expired. Renew it to connect.",
                    "Pretplata je istekla. Produži je da se možeš spojiti."
                )
                "limited" -> t("Your data limit is used up.", "Potrošio si sav promet.")
                "devices" -> t("Too many devices. Try again in 15 minutes.", "Previše uređaja. Pokušaj ponovo za 15 minuta.")
                else -> t("Your account is disabled. Contact support.", "Nalog je ugašen. Javi se podršci.")
            }
            return false
        }
        val s = currentServer()
        if (s == null) { message.value = t("No servers available right now.", "Trenutno nema dostupnih servera."); return false }
        // effectiveProtocol makes an active fallback part of the written config; security options
        // are built fresh from the account rather than read from sec.
        BoxService.configFile(App.application).writeText(ConfigBuilder.build(s, effectiveProtocol(), SecurityOptions.from(a)))
        // Chain servers are cached by name, other servers by flag and city.
        Store.selectedNameCache = if (s.isChain) s.name else "${s.flag} ${s.city}"
        return true
    }

    fun start() {
        // The service starts only after prepare has written the config file it reads.
        if (prepare()) {
            BoxService.start(App.application)
            watchConnection()   // in-app auto fallback if VLESS connects but dies
        }
    }

    fun stop() {
        // Clearing the fallback on a manual stop lets the next start test the chosen protocol
        // again.
        fallbackSS = false
        BoxService.stop(App.application)
    }

    private fun reconnect() {
        viewModelScope.launch {
            BoxService.stop(App.application)
            withContext(Dispatchers.Default) {
                var n = 0
                // Waits at most 50 polls of 100 ms, about five seconds, then starts even if status
                // never reached Stopped.
                while (status.value != Status.Stopped && n++ < 50) delay(100)
            }
            start()
        }
    }

    fun checkUpdate(manual: Boolean = false) {
        viewModelScope.launch {
            // Any failure during the check becomes null, the same as no update available.
            val info = runCatching { Updater.check() }.getOrNull()
            update.value = info
            // Finding an update clears an earlier dismissal so the prompt shows again.
            if (info != null) updateDismissed.value = false
            if (manual && info == null) message.value = t("You have the latest version.", "Imaš najnoviju verziju.")
        }
    }

    fun installUpdate() {
        val info = update.value ?: return
        val ctx = App.application
        if (!Updater.canInstall(ctx)) {
            message.value = t(
                "Allow installing updates for Skyrel VPN, then tap Update again.",
                "Dozvoli instaliranje za Skyrel VPN, pa ponovo klikni Ažuriraj."
            )
            Updater.openInstallPermission(ctx); return
        }
        // A non-null progress means a download is running, so a second tap does nothing.
        if (updateProgress.value != null) return    // already downloading
        viewModelScope.launch {
            updateProgress.value = 0f
            try {
                val file = Updater.download(ctx, info) { updateProgress.value = it }
                Updater.install(ctx, file)
            } catch (e: Exception) {
                message.value = t("Update download failed: ", "Skidanje nove verzije nije uspjelo: ") + e.message
            } finally {
                // Progress returns to null on success or failure, which allows another attempt.
                updateProgress.value = null
            }
        }
    }

    fun sendDiag(onDone: (Boolean) -> Unit) {
        // Without a saved link this returns and onDone is never called.
        val key = Store.link.takeIf { it.isNotBlank() } ?: return
        viewModelScope.launch {
            val ok = runCatching {
                // A server id of -1 stands for no server; the report gets the chosen protocol, not
                // the one in effect after a fallback.
                Api.sendDiag(key, Diagnostics.report(account.value, status.value == Status.Started, chosenProtocol(), currentServer()?.id ?: -1))
            }.onFailure {
                message.value = t("Could not send: ", "Slanje nije uspjelo: ") + it.message
            }.isSuccess
            if (ok) message.value = t("Sent. Support can now see what is wrong.", "Poslano. Podrška sad vidi gdje je problem.")
            onDone(ok)
        }
    }

    fun clearMessage() { message.value = null }

    fun clearError() { VpnState.error.value = null }

    /** The tail of the engine's log, for the Connection test screen. */
    fun engineLog(): String = Diagnostics.logTail()

    /** Speed test through the tunnel; returns the text of the speed card. */
    suspend fun runSpeed(): String {
        val (down, up) = Diagnostics.speed {}
        // Negative results are shown as failed, others with one decimal: 12.34 becomes "12.3
        // Mbps".
        fun mbps(v: Double) = if (v < 0) t("failed", "nije uspjelo") else "%.1f Mbps".format(v)
        return t("Download ", "Preuzimanje ") + mbps(down) + " · " + t("Upload ", "Slanje ") + mbps(up)
    }

    fun logout() {
        // stop runs first, so the tunnel is told to stop and the fallback is cleared before
        // Store.logout.
        stop()
        Store.logout()
        account.value = null
        loggedIn.value = false
        // -1 matches no selection unless a server has id -1, so currentServer falls back to its
        // ping-based choice.
        selected.value = -1
    }
}
