package com.velrarel.vpn

import android.app.Notification
import android.content.Intent
import android.os.Looper
import com.velrarel.vpn.bg.BoxService
import com.velrarel.vpn.bg.Status
import com.velrarel.vpn.bg.VpnState
import com.velrarel.vpn.data.ConfigBuilder
import com.velrarel.vpn.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.util.concurrent.CompletableFuture
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tun.ShadowTunBuilder

class ConnectTest : AppTest() {
    private fun Notification.text() = extras.getString(Notification.EXTRA_TEXT)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun dropAlert() = notifications().firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "VPN disconnected" }

    @Test fun connectsAndDisconnects() {
        loggedIn("connect-tok1")
        Store.splitOn = true
        Store.splitApps = setOf("com.example.bank")
        grantVpn()
        launch()
        click("Connect")
        val service = runService().get()
        waitFor("PROTECTED")
        until { shadowOf(service).lastForegroundNotification.text() == "Connected · \uD83C\uDDE9\uD83C\uDDEA Frankfurt" }
        val tun = ShadowTunBuilder.last
        assertEquals(listOf("172.19.0.1/30", "fdfe:dcba:9876:0:0:0:0:1/126"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), tun.routes)
        assertEquals(listOf("com.example.bank"), tun.disallowed)
        assertTrue(ConfigBuilder.logFile().readText().contains("sing-box started"))

        shadowOf(service).lastForegroundNotification.actions[0].actionIntent.send()
        waitFor("NOT PROTECTED")
        assertEquals(Status.Stopped, VpnState.status.value)
        assertNull(dropAlert())
    }

    @Test fun disconnectWhileStartingClosesTheEngine() {
        loggedIn("starting-tok")
        grantVpn()
        launch()
        click("Connect")
        val hold = CompletableFuture<Unit>().also { ShadowTunBuilder.hold = it }
        runService()
        BoxService.stop(app)
        until { VpnState.status.value != Status.Starting }
        hold.complete(Unit)
        until { ConfigBuilder.logFile().readText().endsWith("sing-box closed\n") && VpnState.status.value == Status.Stopped }
        waitFor("NOT PROTECTED")
    }

    @Test fun revokePostsTheDropAlert() {
        loggedIn("revoke-tok1")
        grantVpn()
        launch()
        click("Connect")
        val service = runService().get()
        until { VpnState.status.value == Status.Started }
        service.onRevoke()
        until { VpnState.status.value == Status.Stopped }
        assertNotNull(dropAlert())
    }

    @Test fun bootConnectsOnlyWhenAsked() {
        loggedIn("boot-token-1")
        grantVpn()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).peekNextStartedService())
        Store.bootConnect = true
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        until { shadowOf(app).peekNextStartedService() != null }
        runService()
        until { VpnState.status.value == Status.Started }
    }

    @Test fun autoConnectsOnOpen() {
        loggedIn("auto-token-1")
        Store.autoConnect = true
        grantVpn()
        launch()
        until { shadowOf(app).peekNextStartedService() != null }
    }

    @Test fun autoProtocolFallsBackToShadowsocksOnce() {
        loggedIn("fallback-tok")
        grantVpn()
        launch()
        click("Connect")
        assertEquals("vless", config().getJSONArray("outbounds").getJSONObject(0).getString("type"))
        runService()
        until(20_000) { toast() == "VLESS is blocked on this network. Switching to Shadowsocks…" }
        until { shadowOf(app).peekNextStartedService() != null }
        assertEquals("shadowsocks", config().getJSONArray("outbounds").getJSONObject(0).getString("type"))
        runService()
        until { VpnState.status.value == Status.Started }
    }

    @Test fun noAccountOrNoServerStartsNothing() {
        Store.link = "${panel.base}/s/no-servers-1"
        Store.accountJson = """{"can_connect": true, "servers": []}"""
        grantVpn()
        launch()
        click("Connect")
        until { toast() == "No servers available right now." }
        vm().logout()
        assertFalse(vm().prepare())
        until { toast() == "Log in first." }
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test fun engineFailureShowsTheErrorAndAlerts() {
        loggedIn("engine-fail1")
        grantVpn()
        launch()
        click("Connect")
        BoxService.configFile(app).writeText("not a config")
        runService()
        until { dropAlert() != null }
        until { VpnState.status.value == Status.Stopped && toast() != null }
        assertTrue(dropAlert()!!.text()!!.endsWith("\n" + toast()))
        waitFor("NOT PROTECTED")
    }
}
