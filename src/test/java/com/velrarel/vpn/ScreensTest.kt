package com.velrarel.vpn

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import com.velrarel.vpn.data.Store
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTest() {
    private val inDialog = hasAnyAncestor(isDialog())
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    private fun rules(c: JSONObject) = c.getJSONObject("route").getJSONArray("rules").toString()
    private fun written(): JSONObject { assertTrue(vm().prepare()); return config() }

    @Test fun homeShowsStatusServerAndFavourite() {
        loggedIn("home-token-1", """"announce": "Maintenance tonight",""")
        launch()
        waitFor("NOT PROTECTED")
        waitFor("Germany · Frankfurt")
        waitFor("Maintenance tonight")
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Fastest server"))).performClick()
        until { Store.favorites == setOf(1) }
    }

    @Test fun locationsSortByPingAndPick() {
        loggedIn("loc-token-1")
        launch()
        click("Locations")
        waitFor("Vienna · Streaming")
        until { vm().pings.value.size == 2 }
        assertTrue(top("Germany") < top("Austria"))
        click("Austria")
        waitFor("Austria · Vienna")
        assertEquals(2, Store.selectedServer)
        click("Locations")
        compose.onNode(hasSetTextAction()).performTextReplacement("zzz")
        waitFor("No locations match your search.")
    }

    @Test fun securitySwitchesChangeTheConfig() {
        loggedIn("sec-token-1")
        launch()
        click("Security")
        var c = written()
        assertEquals(2, c.getJSONArray("inbounds").getJSONObject(0).getJSONArray("address").length())
        assertTrue(rules(c).contains("ip_version") && rules(c).contains("stun"))
        assertEquals("udp", c.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("type"))
        click("IP leak protection")
        click("WebRTC protection")
        click("DNS protection")
        c = written()
        assertEquals(1, c.getJSONArray("inbounds").getJSONObject(0).getJSONArray("address").length())
        assertFalse(rules(c).contains("ip_version") || rules(c).contains("stun"))
        assertEquals("https", c.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("type"))
        click("Kill Switch")
        click("Open settings")
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test fun featureFlagHidesItsRow() {
        loggedIn("flag-token-1", """"features": {"webrtc": false},""")
        launch()
        click("Security")
        waitFor("IP leak protection")
        assertTrue(compose.onAllNodes(hasText("WebRTC protection")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun splitTunnelingExcludesChosenApps() {
        val bank = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.bank"; name = "Main"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.bank"; nonLocalizedLabel = "Bank" }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), bank)
        loggedIn("split-token1")
        launch()
        click("Security")
        click("Split tunneling")
        click("Bank")
        compose.onAllNodes(isToggleable())[0].performClick()
        until { Store.splitOn }
        assertEquals("[\"com.example.bank\"]", written().getJSONArray("inbounds").getJSONObject(0).getJSONArray("exclude_package").toString())
    }

    @Test fun accountCardAndDialogsKeepTheirSettings() {
        loggedIn("acct-token-1")
        launch()
        click("Account")
        waitFor("Monthly")
        waitFor("Active VPN access")
        click("VPN protocol")
        click("Shadowsocks 2022")
        assertEquals("shadowsocks", Store.protocol)
        assertEquals("shadowsocks", written().getJSONArray("outbounds").getJSONObject(0).getString("type"))
        click("Notifications")
        compose.onAllNodes(isToggleable() and inDialog).fetchSemanticsNodes().indices.forEach {
            compose.onAllNodes(isToggleable() and inDialog)[it].performClick()
        }
        assertFalse(Store.notifyDrop || Store.notifyExpiry)
        click("Close")
        click("Appearance")
        val noText = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        waitFor("Accent color")
        compose.onAllNodes(hasClickAction() and noText and inDialog)[1].performClick()
        until { Store.accent == "plava" }
        click("Account")
        click("Color: Blue · language Phone language")
        compose.onNode(isToggleable() and inDialog).performClick()
        until { Store.amoled }
        click("Account")
        click("Log out")
        compose.onNode(hasText("Log out") and inDialog).performClick()
        waitFor("Scan QR code")
        assertEquals("", Store.link)
        assertEquals("shadowsocks", Store.protocol)
    }

    @Test fun renewOpensThePaymentPage() {
        loggedIn("renew-tok-1", """"renew": [{"id": 4, "name": "3 months", "days": 90, "price": 12.5}],""")
        launch()
        click("Account")
        click("Renew subscription")
        click("3 months")
        until { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("${panel.base}/pay/renew-tok-1/4", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test fun inviteShowsTheCodeAndCounts() {
        loggedIn("invite-tok-1", """"ref": {"code": "FRIEND9", "days": 5, "invited": 3, "rewarded": 1},""")
        launch()
        click("Account")
        click("Invite a friend")
        waitFor("FRIEND9")
        waitFor("Invited: 3 · rewarded: 1")
        click("Share")
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("my code FRIEND9"))
    }

    @Test fun connectionAndSpeedTestReportAndSend() {
        loggedIn("diag-token-1")
        grantVpn()
        launch()
        click("Connect")
        runService()
        click("Test speed →")
        waitFor("OK  VPN server 127.0.0.1:${listener.localPort}: ", substring = true)
        waitFor("Phone internet: ", substring = true)
        waitFor("sing-box started", substring = true)
        click("Start")
        waitFor("Download failed · Upload failed")
        click("Copy report")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.contains("OK  VPN server 127.0.0.1:${listener.localPort}: ") && clip.contains("sing-box started"))
        click("Send to support")
        waitFor("Sent ✓")
        assertTrue(JSONObject(file("diag/diag-token-1.json").readText()).getBoolean("vpn_on"))
    }

    @Test fun adminLanguageLockShowsBosnian() {
        loggedIn("lang-token-1", """"features": {"lang_default": "bs", "language": false},""")
        launch()
        waitFor("NISI ZAŠTIĆEN")
        click("Nalog")
        click("Izgled aplikacije")
        waitFor("Boja akcenta")
        assertTrue(compose.onAllNodes(hasText("Jezik")).fetchSemanticsNodes().isEmpty())
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }
}
