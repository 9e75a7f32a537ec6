package com.velrarel.vpn

import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Test

/**
 * The app's start in its host: the panel stand-in on a free port with the data of stubs/panel/data,
 * MainActivity launched with App as the manifest makes it, and what the screen shows.
 * Kept out of the test run; README: mvn -q test -Dtest=StartApp
 */
class StartApp : AppTest() {
    @Test fun start() {
        java.nio.file.Files.createDirectories(data.resolve("accounts"))
        java.nio.file.Files.copy(java.nio.file.Paths.get("stubs/panel/data/accounts/demo-account-1.json"),
            data.resolve("accounts/demo-account-1.json"), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        launch()
        waitFor("Log in")
        until { vm().loginCfg.value.trial }
        println("Panel stand-in: ${panel.base} (demo access link: ${panel.base}/s/demo-account-1)")
        println(compose.onRoot().printToString())
    }
}
