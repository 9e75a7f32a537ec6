package com.velrarel.vpn

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.client.android.Intents
import com.velrarel.vpn.data.Store
import com.velrarel.vpn.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {
    private fun typeLink(text: String) {
        waitFor("Log in")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement(text)
        click("Log in")
    }

    @Test fun logsInWithTypedLink() {
        account("login-token-1")
        launch()
        typeLink("Here it is: ${panel.base}/s/login-token-1 thanks")
        waitFor("NOT PROTECTED")
        assertEquals("${panel.base}/s/login-token-1", Store.link)
        assertEquals("user-login-token-1", vm().account.value?.username)
    }

    @Test fun badLinksSayWhy() {
        launch()
        typeLink("https://127.0.0.1/account")
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("That doesn't look like your access link. Copy it again or scan the QR code.", ShadowToast.getTextOfLatestToast())
        typeLink("${panel.base}/s/no-such-token")
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Account not found") == true }
        assertEquals("", Store.link)
    }

    @Test fun logsInByQrCode() {
        account("qr-token-12")
        val scenario = launch()
        click("Scan QR code")
        scenario.onActivity {
            val scan = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(scan.intent, Activity.RESULT_OK,
                Intent().putExtra(Intents.Scan.RESULT, "${panel.base}/s/qr-token-12"))
        }
        waitFor("NOT PROTECTED")
        assertEquals("${panel.base}/s/qr-token-12", Store.link)
    }

    @Test fun deepLinkLogsInThenConnects() {
        account("deep-token-1")
        grantVpn()
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("velrarel://open?url=${panel.base}/s/deep-token-1"), app, MainActivity::class.java))
        until { shadowOf(app).peekNextStartedService() != null }
        runService()
        waitFor("PROTECTED")
        assertEquals("${panel.base}/s/deep-token-1", Store.link)
    }

    @Test fun freeTrialKeepsTheFriendsCodeAndIsOncePerDevice() {
        account("inviter-token", """"ref": {"code": "FRIEND7", "days": 7, "invited": 0},""")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "trial-device")
        launch()
        click("Have a friend's code?")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("friend7")
        click("Try free")
        waitFor("NOT PROTECTED")
        assertEquals("FRIEND7", Store.refCodeInput)
        assertTrue(Store.link.startsWith("${panel.base}/s/"))
        assertTrue(file("accounts/inviter-token.json").readText().contains("\"invited\":1"))
        vm().trial("")
        until { ShadowToast.getTextOfLatestToast() == "This device already had a free trial." }
    }

    @Test fun refreshTellsWhenTheLinkIsGone() {
        loggedIn("gone-token-1")
        file("accounts/gone-token-1.json").delete()
        launch()
        until { ShadowToast.getTextOfLatestToast() == "Your access link is no longer valid." }
    }

    @Test fun expiryNoticeAtMostOnceADay() {
        val soon = System.currentTimeMillis() + 36 * 3_600_000L
        loggedIn("expiring-tok", """"expires_at": $soon, "status": "expiring",""")
        launch()
        until { notifications().isNotEmpty() }
        val n = notifications().single()
        assertEquals("Subscription expiring soon", n.extras.getString(android.app.Notification.EXTRA_TITLE))
        assertEquals("Your VPN expires in 2 day(s). Contact your seller to renew.", n.extras.getString(android.app.Notification.EXTRA_TEXT))
        App.notification.cancelAll()
        vm().refresh()
        until { !vm().loading.value }
        assertNull(notifications().firstOrNull())
    }
}
