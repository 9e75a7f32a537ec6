package com.velrarel.vpn

import android.net.VpnService
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrarel.vpn.bg.Status
import com.velrarel.vpn.bg.VpnState
import com.velrarel.vpn.data.Store
import com.velrarel.vpn.ui.MainActivity
import java.nio.file.Files
import java.nio.file.Path
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import panel.Panel

/** Runs the app as its host joins it, against the panel stand-in. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun reset() {
        // Store and VpnState are process-wide, as on a phone; the host keeps them across tests.
        val prefs = Store::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }
        ((prefs.get(Store) as Lazy<*>).value as android.content.SharedPreferences).edit().clear().commit()
        VpnState.status.value = Status.Stopped
        VpnState.error.value = null
        VpnState.userStopped = false
        shadowOf(App.application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    @After fun close() { scenario?.close() }

    fun launch(intent: android.content.Intent? = null): ActivityScenario<MainActivity> =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent))
            .also { scenario = it }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 10_000) = try {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("no \"$text\" on the screen (toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}):\n" + compose.onRoot().printToString(), e)
    }

    /** Consent to the VPN is already given. */
    fun grantVpn() = org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)

    /** Stores the link and the account as a login does. */
    fun loggedIn(token: String, extra: String = "") {
        val json = account(token, extra)
        Store.link = "${panel.base}/s/$token"
        Store.accountJson = json
    }

    companion object {
        val data: Path = Files.createTempDirectory("panel")
        val panel: Panel by lazy {
            Files.writeString(data.resolve("config.json"), """{"trial": true, "ref": true, "features": {}}""")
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
                  {"id": 1, "name": "Frankfurt", "city": "Frankfurt", "country": "DE", "host": "127.0.0.1", "port": 9,
                   "outbounds": [{"type": "vless", "tag": "v", "server": "127.0.0.1", "server_port": 9},
                                 {"type": "shadowsocks", "server": "127.0.0.1", "server_port": 10}]},
                  {"id": 2, "name": "Vienna", "city": "Vienna", "country": "AT", "host": "127.0.0.1", "port": 11,
                   "tags": ["streaming"], "outbounds": [{"type": "vless", "server": "127.0.0.1", "server_port": 11}]}]}"""
            Files.writeString(data.resolve("accounts/$token.json"), json)
            return json
        }
    }
}
