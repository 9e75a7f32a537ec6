/*
 * Hosts the app's whole Compose UI in one activity and sends user actions to MainViewModel. Launch
 * and new intents carrying a velrarel-scheme URI log in and then connect. connect() requests
 * notification permission on Android 13+, then VPN consent, before the tunnel starts. Root watches
 * view-model flows and shows one screen: the blocking update screen while a mandatory update is
 * pending, the login screen when logged out, and the tabbed main UI otherwise, with the update
 * dialog drawn over it. Messages and errors from the view model appear as toasts and are cleared
 * after they are shown.
 */
package com.velrarel.vpn.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.activity.viewModels
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.velrarel.vpn.BuildConfig
import com.velrarel.vpn.bg.Status
import com.velrarel.vpn.data.Store
import com.velrarel.vpn.ui.C.bg
import com.velrarel.vpn.ui.C.card
import com.velrarel.vpn.ui.C.line2
import com.velrarel.vpn.ui.C.muted
import com.velrarel.vpn.ui.C.red
import com.velrarel.vpn.ui.C.redHi
import com.velrarel.vpn.ui.C.soft
import com.velrarel.vpn.ui.C.text

/**
 * The result launchers are created in field initializers. This registers them before the activity
 * reaches STARTED, which registerForActivityResult requires.
 */
class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate keeps the same MainViewModel across recreate(). This lets
     * langHandled and the flows persist through a language or rotation recreation.
     */
    private val vm: MainViewModel by viewModels()
    private val vpnPermission: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // The result code is ignored. Calling VpnService.prepare again returns null only when
            // the user granted consent, so the tunnel starts only in that case; otherwise a toast
            // explains why it did not connect.
            if (VpnService.prepare(this) == null) vm.start()
            else toast(t("VPN permission is required to connect.", "Za spajanje treba dozvola za VPN."))
        }
    /**
     * The callback is empty, so connect() does not wait for this answer and carries on with VPN
     * preparation at once.
     */
    private val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // QR skener (ZXing): skenirani sadržaj ide u prijavu.
    private val scan = registerForActivityResult(ScanContract()) { res ->
        res.contents?.let { vm.login(it) }
    }

    /**
     * The first-launch intent is handled before setContent, so a deep-link login is already in
     * progress when Root first collects loggedIn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: sadržaj se crta ispod sistemskih traka.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A recreated activity (rotation, language) has handled its launch intent already.
        if (savedInstanceState == null) handleIntent(intent)
        // The dark scheme takes its primary, background and surface colours from the shared
        // palette imported at the top.
        setContent {
            // Every screen below reads MaterialTheme only through this scheme.
            MaterialTheme(colorScheme = darkColorScheme(primary = red, background = bg, surface = card)) {
                Root()
            }
        }
        // Automatski pokreni tunel ako je korisnik uključio „automatski spoji" i ima link.
        if (Store.autoConnect && Store.link.isNotBlank() && vm.status.value == Status.Stopped) connect()
    }

    /**
     * A refresh only runs when loggedIn is already true, so a logged-out user returning to the app
     * triggers no request.
     */
    override fun onResume() {
        super.onResume()
        // Prijavljen korisnik → osvježi podatke pri povratku u aplikaciju.
        if (vm.loggedIn.value) vm.refresh(true)
    }

    /**
     * A deep link that arrives while the activity is already running comes here instead of
     * onCreate, so it goes through the same login-then-connect path.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleIntent(intent) }

    // Deep link s vlastitom shemom → prijava pa odmah spajanje.
    private fun handleIntent(intent: Intent?) {
        // Intents with no data URI, such as a plain launcher start, return here and do nothing.
        val uri = intent?.data ?: return
        // Only the velrarel scheme is acted on; any other scheme is ignored. The whole URI string
        // is passed as the login code, and connect() is passed as the callback.
        if (uri.scheme == "velrarel") vm.login(uri.toString()) { connect() }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * Connecting runs up to three gates in order. The notification request is fired but not
     * awaited. vm.prepare() can abort the attempt. VpnService.prepare then yields a consent intent
     * when the system has not yet approved this app.
     */
    fun connect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        // When the view model reports it is not ready, connect stops before any VPN system dialog
        // appears.
        if (!vm.prepare()) return
        // A null result means consent was already given, so the tunnel can start at once.
        val prep = VpnService.prepare(this)
        if (prep != null) vpnPermission.launch(prep) else vm.start()
    }

    /**
     * Started stops the tunnel and Stopped connects. Any other status falls into the empty branch,
     * so taps during a transition are ignored.
     */
    fun toggle() = when (vm.status.value) {
        Status.Started -> vm.stop()
        Status.Stopped -> connect()
        else -> {}
    }

    // Pokreni skener QR koda (otvara kameru). Rezultat dolazi u scan callback iznad.
    fun scanQr() {
        // The scanner looks only for QR codes, is silent, and keeps a fixed orientation.
        val o = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .setPrompt(t("Scan the QR code from your account page", "Skeniraj QR kod sa stranice svog naloga"))
        // The decoded text arrives in the scan callback. A cancelled scan leaves contents null, so
        // no login is attempted.
        scan.launch(o)
    }

    /**
     * Only the first clip item is read. coerceToText turns non-text items, such as a URI, into
     * text, and an empty clipboard gives "".
     */
    fun pasteText(): String {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        return cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
    }

    /**
     * Root recomposes whenever loggedIn, message or error change. Its when block makes the update
     * screen take precedence over login, and login over the tabs.
     */
    @Composable
    private fun Root() {
        val logged by vm.loggedIn.collectAsState()
        val msg by vm.message.collectAsState()
        val err by vm.error.collectAsState()
        // The effect is keyed on the message. Clearing it back to null after the toast lets the
        // same text fire again later, because the key changes null → text each time.
        LaunchedEffect(msg) { msg?.let { toast(it); vm.clearMessage() } }
        LaunchedEffect(err) { err?.let { toast(it); vm.clearError() } }
        // The radial gradient runs from translucent red to the background colour over a 1400-pixel
        // radius behind every screen.
        Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(red.copy(alpha = 0.22f), bg), radius = 1400f)), contentAlignment = Alignment.TopStart) {
            val mustUpdate by vm.mustUpdate.collectAsState()
            val langChanged by vm.langChanged.collectAsState()
            // Jezik promijenjen u Postavkama → ponovno iscrtaj aktivnost (čitat će se u novom jeziku).
            LaunchedEffect(langChanged) { if (langChanged > vm.langHandled) { vm.langHandled = langChanged; recreate() } }
            when {
                // OBAVEZNO ažuriranje → blokiraj sve dok ne ažurira.
                mustUpdate != null -> MustUpdateScreen(mustUpdate!!)
                // While the user is logged out, no tab state exists; MainTabs' remembered tab and
                // section are created fresh after login.
                !logged -> LoginScreen()
                else -> MainTabs()
            }
            // Ako nova verzija postoji → ponudi ažuriranje u aplikaciji.
            UpdateDialog()
        }
    }

    // Blokirajući zaslon kad je sadašnja verzija zastarjela (obavezno ažuriranje). Nema odustani —
    // korisnik MORA uzeti novu verziju prije nastavka. Ažuriranje ide u-aplikaciji ili ručnim downloadom.
    @Composable
    private fun MustUpdateScreen(latest: String) {
        // update holds the in-app update info and updateProgress holds the download fraction. Both
        // decide which of the three bottom branches shows.
        val u by vm.update.collectAsState()
        val prog by vm.updateProgress.collectAsState()
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Icon(Icons.Outlined.SystemUpdate, null, Modifier.size(72.dp), tint = red)
            Spacer(Modifier.height(18.dp))
            Text(t("Update required", "Potrebno ažuriranje"), color = text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Text(latest, color = soft, fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(6.dp))
            Text(t("Your version: ", "Tvoja verzija: ") + BuildConfig.VERSION_NAME, color = muted, fontSize = 13.sp)
            Spacer(Modifier.height(26.dp))
            // A running download hides every button. Otherwise an in-app install is offered when
            // update info exists, and a browser download is offered when it does not.
            when {
                prog != null -> {
                    // The null fallback is needed because a delegated property cannot be
                    // smart-cast inside the lambda. A value of 0.42 shows as 42% on the next line.
                    LinearProgressIndicator({ prog ?: 1f }, Modifier.fillMaxWidth(), color = red, trackColor = line2)
                    Text(t("Downloading… ", "Skidanje… ") + (prog!! * 100).toInt() + "%", color = soft, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
                }
                // The !! is used because delegated state cannot be smart-cast, even inside the u
                // != null branch.
                u != null -> BigButton(t("Update to ", "Ažuriraj na ") + u!!.version, Icons.Outlined.SystemUpdate, true) { vm.installUpdate() }
                else -> BigButton(t("Download new version", "Preuzmi novu verziju"), null, true) {
                    // runCatching stops a missing browser from crashing the blocking screen; the
                    // tap then simply does nothing.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://downloads.example/app/releases/latest"))) }
                }
            }
        }
    }

    /**
     * The dialog stays hidden with no update info, or when the user dismissed it and no download
     * runs. While a download is in progress it cannot be closed and shows only progress.
     */
    @Composable
    private fun UpdateDialog() {
        val u by vm.update.collectAsState()
        val dismissed by vm.updateDismissed.collectAsState()
        val prog by vm.updateProgress.collectAsState()
        val info = u ?: return
        // Once a download starts after "Later", prog is no longer null, so the dialog reappears to
        // show progress.
        if (dismissed && prog == null) return
        AlertDialog(
            onDismissRequest = { if (prog == null) vm.updateDismissed.value = true },
            confirmButton = {
                if (prog == null) TextButton({ vm.installUpdate() }) { Text(t("Update", "Ažuriraj"), color = redHi, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                if (prog == null) TextButton({ vm.updateDismissed.value = true }) { Text(t("Later", "Kasnije"), color = soft) }
            },
            icon = { Icon(Icons.Outlined.SystemUpdate, null, tint = red) },
            title = { Text(t("Update available", "Dostupno ažuriranje"), color = text, fontWeight = FontWeight.Bold, fontSize = 18.sp) },
            text = {
                Column {
                    // The version text comes straight from the update info. Notes are shown only
                    // when they contain visible characters.
                    Text(t("Version ", "Verzija ") + info.version + t(" is out", " je izašla"), color = text, fontWeight = FontWeight.SemiBold)
                    if (info.notes.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(info.notes, color = soft, fontSize = 13.sp)
                    }
                    if (prog != null) {
                        Spacer(Modifier.height(14.dp))
                        // The progress bar and percentage replace both buttons, which are hidden
                        // while prog is non-null.
                        LinearProgressIndicator({ prog ?: 1f }, Modifier.fillMaxWidth(), color = red, trackColor = line2)
                        Text(t("Downloading… ", "Skidanje… ") + (prog!! * 100).toInt() + "%", color = soft, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            },
            containerColor = card
        )
    }

    /**
     * Navigation uses two local states. tab runs from 0 to 3 for Home, Locations, Security and
     * Account, and section names a full-screen subpage. A non-empty section replaces the tab
     * content and hides the bottom bar.
     */
    @Composable
    private fun MainTabs() {
        // tab and section are remembered only in composition. A recreate(), such as after a
        // language change, resets them to Home with no subpage.
        var tab by remember { mutableIntStateOf(0) }
        var section by remember { mutableStateOf("") } // "" = glavne kartice; inače podstranica
        val acct by vm.account.collectAsState()
        // Android gumb „natrag" zatvara podstranicu, inače vraća na početnu karticu.
        BackHandler(enabled = section.isNotEmpty() || tab != 0) {
            // A subpage closes first. For example, Account with the devices page open goes to
            // Account on one back press and to Home on the next.
            if (section.isNotEmpty()) section = "" else tab = 0
        }
        // Vanjski Column zauzima ekran i rezervira prostor status bara (statusBarsPadding),
        // pa je sadržaj ispod vremena/baterije, a ne preko njih. Navigacijski bar ide dolje.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
         // weight(1f) gives the content all height left after the bottom bar. Without it the bar
         // could be pushed off screen.
         Box(Modifier.weight(1f)) {
            // Podstranica ima prednost pred karticama.
            val f = acct?.features
            // Subpage branches are checked before tab branches. A "diag" section whose feature
            // check fails falls through to the current tab.
            when {
                section == "apps" -> AppsScreen(vm) { section = "" }
                section == "history" -> HistoryScreen(vm) { section = "" }
                // Dijagnostika samo ako je uključena (diag ili speedtest) ili značajke još nisu poznate.
                section == "diag" && (acct == null || f == null || f.diag || f.speedtest) ->
                    DiagnosticsScreen(vm) { section = "" }
                section == "devices" -> DevicesScreen(vm) { section = "" }
                // The HomeScreen callbacks, in order: toggle the tunnel, open Locations, open
                // Account, and open diagnostics.
                tab == 0 -> HomeScreen(vm, { toggle() }, { tab = 1 }, { tab = 3 }, { section = "diag" })
                tab == 1 -> LocationsScreen(vm) { tab = 0 }
                // Account passes the section name it wants to open, such as "devices" or
                // "history".
                tab == 2 -> SecurityScreen(vm) { section = "apps" }
                else -> AccountScreen(vm) { section = it }
            }
         }
            // Donja navigacija (vraća se kad nisi u podstranici). Prostor NAV BARA daje Column-ov navigationBarsPadding.
            if (section.isEmpty()) {
            // The AMOLED setting switches the bar to pure black; otherwise it uses a fixed dark
            // tone.
            Row(
                Modifier.fillMaxWidth().background(if (Store.amoled) Color.Black else Color(0xFF0E0E13)).padding(top = 6.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                NavItem(t("Home", "Početna"), Icons.Filled.Home, Icons.Outlined.Home, tab == 0) { tab = 0 }
                NavItem(t("Locations", "Lokacije"), Icons.Filled.LocationOn, Icons.Outlined.LocationOn, tab == 1) { tab = 1 }
                NavItem(t("Security", "Sigurnost"), Icons.Filled.Shield, Icons.Outlined.Shield, tab == 2) { tab = 2 }
                NavItem(t("Account", "Nalog"), Icons.Filled.Person, Icons.Outlined.Person, tab == 3) { tab = 3 }
            }
            }
        }
    }

    // Stavka donje navigacije: ikona, naslov ispod u boji (crvena kad je aktivna)
    // i crveni indikator ispod naslova za aktivnu stavku.
    @Composable
    private fun NavItem(label: String, selIcon: ImageVector, outIcon: ImageVector, selected: Boolean, onClick: () -> Unit) {
        // The 84dp fixed width keeps the four items evenly spaced whatever the label length.
        Column(
            Modifier.width(84.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(if (selected) selIcon else outIcon, null, Modifier.size(26.dp), tint = if (selected) red else muted)
            Text(label, color = if (selected) red else muted, fontSize = 13.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            // Unselected items still draw the 3dp bar, only transparent. This keeps every item the
            // same height, so the row does not shift when selection changes.
            Box(Modifier.padding(top = 4.dp).width(44.dp).height(3.dp).clip(RoundedCornerShape(2.dp)).background(if (selected) red else Color.Transparent))
        }
    }

    /**
     * Logging in starts from the QR scanner, a pasted or typed link, a deep link, or the trial
     * button. The loading flag swaps the login button for a spinner and hides the trial options.
     */
    @Composable
    private fun LoginScreen() {
        val loading by vm.loading.collectAsState()
        var code by remember { mutableStateOf("") }
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top
        ) {
            Spacer(Modifier.height(48.dp))
            Logo(110.dp)
            Spacer(Modifier.height(20.dp))
            Text("VELRAREL", color = text, fontSize = 36.sp, fontWeight = FontWeight.Black, letterSpacing = 3.sp)
            Text("V P N", color = redHi, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 4.sp)
            Spacer(Modifier.height(28.dp))
            Text(t("Scan the QR code or paste the access link you received after purchase.", "Skeniraj QR kod ili zalijepi pristupni link koji si dobio nakon kupovine."),
                color = soft, fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(24.dp))
            BigButton(t("Scan QR code", "Skeniraj QR kod"), Icons.Outlined.QrCodeScanner) { scanQr() }
            Spacer(Modifier.height(18.dp))
            Text(t("or", "ili"), color = muted, fontSize = 14.sp)
            Spacer(Modifier.height(18.dp))
            Row(
                Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(14.dp)).background(card)
                    .border(1.dp, line2, RoundedCornerShape(14.dp)).padding(start = 16.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.weight(1f)) {
                    // The placeholder sits under the text field in the same Box and disappears
                    // once any character is entered.
                    if (code.isEmpty()) Text(t("Access link (https://…/s/…)", "Pristupni link (https://…/s/…)"), color = muted, fontSize = 15.sp)
                    BasicTextField(value = code, onValueChange = { code = it }, singleLine = true,
                        textStyle = TextStyle(color = text, fontSize = 15.sp),
                        cursorBrush = SolidColor(red), modifier = Modifier.fillMaxWidth())
                }
                // The paste button replaces the whole field with the clipboard text; it does not
                // insert at the cursor.
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).clickable { code = pasteText() },
                    contentAlignment = Alignment.Center
                ) { Icon(Icons.Outlined.ContentPaste, t("Paste", "Zalijepi"), tint = soft) }
            }
            Spacer(Modifier.height(14.dp))
            // The field content is sent as typed, including an empty string.
            if (loading) CircularProgressIndicator(color = red) else BigButton(t("Log in", "Prijavi se"), null, false) { vm.login(code) }
            Spacer(Modifier.height(26.dp))
            // Probaj besplatno (postavke prijave s backenda):
            //  • trial → dugme za probnog korisnika,
            //  • ref   → polje „Kod prijatelja" koje se šalje uz trial.
            var showFriend by remember { mutableStateOf(false) }
            // The friend code sits outside the ref check, so it is sent with vm.trial even while
            // its field is hidden, as "" when never typed.
            var friendCode by remember { mutableStateOf("") }
            val cfg by vm.loginCfg.collectAsState()
            // The trial options depend on loginCfg from the view model and are hidden during any
            // loading.
            if (!loading && cfg.trial) {
                BigButton(t("Try free", "Probaj besplatno"), null, true) { vm.trial(friendCode) }
                Spacer(Modifier.height(10.dp))
                if (cfg.ref) {
                    if (!showFriend) {
                        Text(t("Have a friend's code?", "Imaš kod prijatelja?"), color = redHi, fontSize = 14.sp,
                            modifier = Modifier.clickable { showFriend = true }.padding(6.dp))
                    } else {
                        Row(
                            Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(14.dp)).background(card)
                                .border(1.dp, line2, RoundedCornerShape(14.dp)).padding(horizontal = 16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(Modifier.weight(1f)) {
                                if (friendCode.isEmpty()) Text(t("Friend's code (optional)", "Kod prijatelja (nije obavezno)"), color = muted, fontSize = 15.sp)
                                // Input is uppercased and cut to 12 characters, so "abc" becomes
                                // "ABC" and a 15-character paste keeps its first 12.
                                BasicTextField(value = friendCode, onValueChange = { friendCode = it.uppercase().take(12) }, singleLine = true,
                                    textStyle = TextStyle(color = text, fontSize = 15.sp, letterSpacing = 2.sp),
                                    cursorBrush = SolidColor(red), modifier = Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(22.dp))
            // The closing hint is static text with no action attached.
            Text(t("Don't have an account? Contact the seller you bought from.", "Nemaš nalog? Javi se prodavcu od kojeg kupuješ."), color = muted, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }

}
