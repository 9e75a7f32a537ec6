package com.velrarel.vpn

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.velrarel.vpn.data.Store
import org.junit.Assert.assertEquals
import org.junit.Test

class LoginTest : AppTest() {
    @Test fun logsInWithTypedLink() {
        account("login-token-1")
        panel
        launch()
        waitFor("Try free")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("${panel.base}/s/login-token-1")
        compose.onNodeWithText("Log in").performClick()
        waitFor("NOT PROTECTED")
        assertEquals("${panel.base}/s/login-token-1", Store.link)
    }
}
