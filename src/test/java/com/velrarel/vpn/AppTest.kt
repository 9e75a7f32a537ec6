package com.velrarel.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrarel.vpn.bg.BoxService
import com.velrarel.vpn.bg.Status
import com.velrarel.vpn.bg.VPNService
import com.velrarel.vpn.bg.VpnState
import com.velrarel.vpn.data.Store
import com.velrarel.vpn.ui.MainActivity
import com.velrarel.vpn.ui.MainViewModel
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import panel.Panel
import tun.ShadowTunBuilder

/** Runs the app as its host joins it, against the panel stand-in. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null
    val app: App get() = App.application

    @Before fun reset() {
        // Store and VpnState are process-wide, as on a phone; the host keeps them across tests.
        val prefs = Store::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }
        ((prefs.get(Store) as Lazy<*>).value as android.content.SharedPreferences).edit().clear().commit()
        VpnState.status.value = Status.Stopped
        VpnState.error.value = null
        VpnState.userStopped = false
        ShadowTunBuilder.hold = java.util.concurrent.CompletableFuture.completedFuture(null)
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        panel
    }

    @After fun close() { scenario?.close() }

    fun launch(intent: Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent))
            .also { scenario = it }

    fun vm(): MainViewModel {
        lateinit var vm: MainViewModel
        scenario!!.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no \"$text\" on the screen (toast: ${ShadowToast.getTextOfLatestToast()}):\n" +
            compose.onRoot().printToString(), e)
    }

    fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onNodeWithText(text, substring).performClick()
    }

    /** Runs the main looper, its clock moving on, until [done] or a timeout. */
    fun until(timeout: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out (toast: ${ShadowToast.getTextOfLatestToast()})" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    /** Consent to the VPN is already given. */
    fun grantVpn() = ShadowVpnService.setPrepareResult(null)

    /** The host starts the service the app asked for, as Android would. */
    fun runService(): ServiceController<VPNService> {
        val intent = shadowOf(app).nextStartedService
        check(intent?.component?.className == VPNService::class.java.name) { "no VPNService start: $intent" }
        return Robolectric.buildService(VPNService::class.java, intent).create().startCommand(0, 1)
    }

    fun config() = JSONObject(BoxService.configFile(app).readText())

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Stores the link and the account as a login does. */
    fun loggedIn(token: String, extra: String = "") {
        Store.accountJson = account(token, extra)
        Store.link = "${panel.base}/s/$token"
    }

    companion object {
        /** A server port that answers. */
        val listener = ServerSocket(0)
        val data: Path = Files.createTempDirectory("panel")
        val panel: Panel by lazy {
            for (f in listOf("config.json", "trial.json")) Files.copy(Paths.get("stubs/panel/data", f), data.resolve(f))
            Panel(0, data).also {
                System.setProperty("velrarel.hub", it.base)
                System.setProperty("velrarel.updates", it.base)
                System.setProperty("velrarel.probe", "127.0.0.1")
            }
        }

        /** Writes an account the panel serves: two servers on this machine, and [extra] fields. */
        fun account(token: String, extra: String = ""): String {
            Files.createDirectories(data.resolve("accounts"))
            val json = """{"brand": "Velrarel", "username": "user-$token", "plan": "Monthly", "status": "active",
                "can_connect": true, "expires_at": 4102444800000, "created_at": 1700000000000, $extra
                "servers": [
                  {"id": 1, "name": "Frankfurt", "city": "Frankfurt", "country": "DE", "host": "127.0.0.1", "port": ${listener.localPort},
                   "outbounds": [{"type": "vless", "server": "127.0.0.1", "server_port": ${listener.localPort}},
                                 {"type": "shadowsocks", "server": "127.0.0.1", "server_port": ${listener.localPort}}]},
                  {"id": 2, "name": "Vienna", "city": "Vienna", "country": "AT", "host": "127.0.0.1", "port": 1,
                   "tags": ["streaming"], "outbounds": [{"type": "vless", "server": "127.0.0.1", "server_port": 1}]}]}"""
            Files.writeString(data.resolve("accounts/$token.json"), json)
            return json
        }

        fun file(path: String): File = data.resolve(path).toFile()
    }
}
