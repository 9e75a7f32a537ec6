/*
 * Provides the secondary settings screens (split tunneling, devices, activity history and
 * diagnostics), each a composable that takes the shared MainViewModel and an onBack callback and
 * starts with SubHeader. The screens read flows from the view model with collectAsState and
 * recompose whenever the account, status or split-tunnel switch changes. User actions go back to
 * the view model through setters such as setSplitOn, setSplitApps, runSpeed and sendDiag. Slow
 * work runs in LaunchedEffect or a remembered coroutine scope, with Dispatchers.IO for app loading
 * and log reading, so composition itself never blocks.
 */
package com.velrarel.vpn.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrarel.vpn.bg.Status
import com.velrarel.vpn.data.Diagnostics
import com.velrarel.vpn.data.Features
import com.velrarel.vpn.data.HistoryItem
import com.velrarel.vpn.data.Store
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

@Composable
fun SubHeader(title: String, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The 44dp circle gives a larger tap target than the icon itself, and clipping before
        // clickable keeps the press ripple inside the circle.
        Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, t("Back", "Nazad"), tint = C.text)
        }
        Spacer(Modifier.width(6.dp))
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = C.text)
    }
}

/** Stari (deprecated) queryIntentActivities za starije verzije Androida. */
@Suppress("DEPRECATION")
internal fun legacyQuery(pm: PackageManager, intent: Intent): List<ResolveInfo> =
    pm.queryIntentActivities(intent, 0)

// ---------- Split tuneliranje ----------
@Composable
fun AppsScreen(vm: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val splitOn by vm.splitOn.collectAsState()
    // Null means the app list is still loading; the spinner below is shown until the effect fills
    // it in.
    var apps by remember { mutableStateOf<List<AppInfo>?>(null) }
    // Seeded once from Store.splitApps and then kept locally, so toggles show at once without
    // waiting for the view model to write back.
    var selected by remember { mutableStateOf(Store.splitApps) }
    var search by remember { mutableStateOf("") }

    // Keyed on Unit, so the app query runs once per entry into the screen, off the main thread
    // because querying the package manager can be slow.
    LaunchedEffect(Unit) {
        apps = withContext(Dispatchers.IO) { loadLaunchableApps(context) }
    }

    Column(Modifier.fillMaxSize()) {
        SubHeader("Split tunneling", onBack)
        Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(t("Let chosen apps bypass the VPN", "Izabrane aplikacije idu mimo VPN-a"), fontSize = 16.sp, fontWeight = FontWeight.Medium, color = C.text)
                    Text(t("Useful for banking apps or local devices", "Korisno za bankarske aplikacije ili uređaje u kući"), fontSize = 13.sp, color = C.muted)
                }
                Switch(checked = splitOn, onCheckedChange = { vm.setSplitOn(it) },
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = C.red))
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.padding(horizontal = 18.dp).fillMaxWidth().height(48.dp)
                .clip(RoundedCornerShape(14.dp)).background(C.card).border(1.dp, C.line2, RoundedCornerShape(14.dp)).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Search, null, tint = C.muted)
            Spacer(Modifier.width(10.dp))
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The placeholder shares the Box with the text field and is drawn only while the
                // query is empty, so typing hides it.
                if (search.isEmpty()) Text(t("Search apps", "Traži aplikaciju"), color = C.muted, fontSize = 15.sp)
                BasicTextField(value = search, onValueChange = { search = it }, modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontSize = 15.sp, color = C.text),
                    singleLine = true,
                    cursorBrush = SolidColor(C.red))
            }
        }
        // Counts every selected package, including ones hidden by the current search filter.
        Text(t("${selected.size} selected", "Izabrano: ${selected.size}"), Modifier.padding(start = 20.dp, top = 10.dp, bottom = 4.dp), fontSize = 13.sp, color = C.muted)

        val list = apps
        if (list == null) {
            Box(Modifier.fillMaxWidth().padding(30.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = C.red) }
        } else {
            // A blank query keeps every app; otherwise the match is a case-insensitive substring
            // of the label.
            val filtered = list.filter { search.isBlank() || it.label.contains(search, ignoreCase = true) }
                .sortedByDescending { it.pkg in selected }
            LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying rows by package lets Compose keep each row's identity as the list
                // re-sorts, and it requires package names to be unique within the list.
                items(filtered, key = { it.pkg }) { a ->
                    val isOn = a.pkg in selected
                    AppRow(a, isOn) { on ->
                        selected = if (on) selected + a.pkg else selected - a.pkg
                        vm.setSplitApps(selected)
                    }
                }
            }
        }
    }
}

@Composable
private fun AppRow(a: AppInfo, isOn: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the card flips the same value as the switch, so both paths go through
    // onChange.
    Card(Modifier.fillMaxWidth(), onClick = { onChange(!isOn) }) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            val icon = a.icon
            // Apps without an icon get a tinted box with the label's first letter; an empty label
            // gives an empty box, because take(1) returns an empty string.
            if (icon != null) Image(icon, a.label, Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)))
            else Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(C.line2), contentAlignment = Alignment.Center) {
                Text(a.label.take(1).uppercase(), color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Text(a.label, Modifier.weight(1f), color = C.text, fontSize = 15.sp)
            Switch(checked = isOn, onCheckedChange = onChange,
                colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = C.red))
        }
    }
}

// ---------- Uređaji ----------
@Composable
fun DevicesScreen(vm: MainViewModel, onBack: () -> Unit) {
    val account by vm.account.collectAsState()
    // With no account loaded, the limit falls back to 1 and the active count falls back to 0, so
    // the bar starts empty.
    val limit = account?.devices ?: 1
    val active = account?.devicesActive ?: 0

    Column(Modifier.fillMaxSize()) {
        SubHeader(t("Devices", "Uređaji"), onBack)
        Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth(), true) {
            Column(Modifier.padding(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Devices, null, Modifier.size(26.dp), tint = C.redHi)
                    Spacer(Modifier.width(12.dp))
                    Text(t("Connected now", "Spojeno sada"), Modifier.weight(1f), fontSize = 15.sp, color = C.soft)
                    // Shows the raw numbers, so an over-limit account reads, for example, "3 / 2".
                    Text("$active / $limit", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = C.text)
                }
                Spacer(Modifier.height(12.dp))
                // The track is the full width; the inner box fills a fraction of it.
                Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(C.line2)) {
                    // Udio aktivnih uređaja u limitu; preko limita traka postaje žuta.
                    Box(
                        Modifier.fillMaxWidth((active.toFloat() / limit).coerceIn(0f, 1f)).height(8.dp)
                            .background(if (active > limit) C.amber else C.red)
                    )
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    t(
                        "Your plan allows $limit devices at the same time. The server counts different IP addresses in the last 3 minutes.",
                        "Tvoj plan dozvoljava $limit uređaja u isto vrijeme. Server broji različite IP adrese u zadnje 3 minute."
                    ),
                    fontSize = 13.sp, color = C.muted
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {}
        Text(
            t(
                "If you go over the limit, the account is paused for 15 minutes. Disconnect the VPN on a device you no longer use.",
                "Ako pređeš limit, nalog se pauzira na 15 minuta. Ugasi VPN na uređaju koji ne koristiš."
            ),
            Modifier.padding(20.dp), fontSize = 13.sp, color = C.muted
        )
    }
}

// ---------- Povijest ----------
@Composable
fun HistoryScreen(vm: MainViewModel, onBack: () -> Unit) {
    val account by vm.account.collectAsState()
    // Remembered so the formatter is built once, not on every recomposition; it uses the default
    // locale at the time it is created.
    val format = remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    // A missing account and an account with no history both produce the empty-state message.
    val history: List<HistoryItem> = account?.history ?: emptyList()

    Column(Modifier.fillMaxSize()) {
        SubHeader(t("Activity history", "Povijest aktivnosti"), onBack)
        // The LazyColumn below is still composed when the list is empty; it just has no rows.
        if (history.isEmpty()) {
            Text(t("No activity yet.", "Još nema aktivnosti."), Modifier.padding(20.dp), color = C.muted)
        }
        LazyColumn(contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows have no key, so Compose tracks them by position in the list.
            items(history) { item ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp)) {
                        Text(item.text, fontSize = 15.sp, color = C.text)
                        // item.ts is passed to Date, which treats it as milliseconds since the
                        // epoch.
                        Text(format.format(Date(item.ts)), fontSize = 12.sp, color = C.muted)
                    }
                }
            }
        }
    }
}

// ---------- Dijagnostika ----------
@Composable
fun DiagnosticsScreen(vm: MainViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val status by vm.status.collectAsState()
    var results by remember { mutableStateOf<List<Diagnostics.Result>?>(null) }
    var running by remember { mutableStateOf(false) }
    var log by remember { mutableStateOf("") }
    var runs by remember { mutableStateOf(0) }

    // Read directly and not remembered, so an account without features (or no account) falls back
    // to a default Features instance on every recomposition.
    val features = vm.account.collectAsState().value?.features ?: Features()

    // Svako povećanje brojača ponovno pokreće test.
    LaunchedEffect(runs) {
        // The effect is keyed only on runs, so if diag becomes true later, the test does not start
        // until runs changes.
        if (features.diag) {
            running = true
            // Clearing results before each run brings back the spinner in the results card during
            // a repeat run.
            results = null
            // The second argument tells the test whether the VPN is currently started, based on
            // the status read at this moment.
            results = Diagnostics.run(vm.currentServer(), status == Status.Started)
            // The engine log is read after the test, on the IO dispatcher, so it can include
            // output from this run.
            log = withContext(Dispatchers.IO) { vm.engineLog() }
            // Clearing running re-enables the Run again button.
            running = false
        }
    }

    // The whole screen scrolls as one column, because the diagnostics, speed and support sections
    // can together be taller than the display.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The title depends on the plan: accounts with diag see the connection test, others see
        // only the speed test.
        SubHeader(if (features.diag) t("Connection test", "Dijagnostika veze") else t("Speed test", "Test brzine"), onBack)

        if (features.diag) {
            Text(
                if (status == Status.Started) t("VPN is connected. Testing traffic through it.", "VPN je spojen. Testiram promet kroz njega.")
                else t("Connect the VPN first to test traffic through it.", "Spoji VPN pa ponovi test da provjerim i promet kroz njega."),
                Modifier.padding(horizontal = 20.dp), color = C.muted, fontSize = 13.sp
            )
            Spacer(Modifier.height(10.dp))
            Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    val r = results
                    if (r == null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp), color = C.red, strokeWidth = 2.dp)
                            Spacer(Modifier.width(12.dp))
                            Text(t("Testing…", "Mjerim…"), color = C.muted, fontSize = 14.sp)
                        }
                    } else {
                        r.forEach { res ->
                            Text(
                                (if (res.ok) "OK  " else "ERR ") + res.name + ": " + res.detail,
                                color = C.text, fontSize = 13.sp
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    // Incrementing runs changes the effect key, which cancels any effect still
                    // running and starts a new test; for example, runs going from 0 to 1 gives a
                    // second run. The inline check also blocks a tap that lands before
                    // recomposition disables the button.
                    BigButton(t("Run again", "Ponovi test"), null, !running) { if (!running) runs++ }
                }
                Box(Modifier.weight(1f)) {
                    BigButton(t("Copy report", "Kopiraj izvještaj"), null, false) {
                        // Each line starts with "OK  " or "ERR ", both four characters long, so
                        // names line up; with no results yet, the text is just two newlines
                        // followed by the log.
                        val text = (results ?: emptyList()).joinToString("\n") {
                            (if (it.ok) "OK  " else "ERR ") + it.name + ": " + it.detail
                        } + "\n\n" + log
                        // getSystemService can return null, and the copy is then skipped, though
                        // the toast still shows.
                        val cm = context.getSystemService(ClipboardManager::class.java)
                        cm?.setPrimaryClip(ClipData.newPlainText("Lumaro", text))
                        Toast.makeText(context, t("Copied", "Kopirano"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Test brzine samo dok je VPN spojen i plan ga uključuje.
        if (status == Status.Started && features.speedtest) {
            // These remember calls sit inside the condition, so the speed result and flag are
            // dropped when the VPN stops or the plan loses speedtest, and the card starts fresh
            // next time.
            var speed by remember { mutableStateOf<String?>(null) }
            var speedRun by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()
            Card(Modifier.padding(horizontal = 18.dp, vertical = 12.dp).fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(t("Speed test (through VPN)", "Test brzine (kroz VPN)"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = C.text)
                    Text(
                        speed ?: t(
                            "Downloads 10 MB and uploads 3 MB through the VPN.",
                            "Preuzme 10 MB i pošalje 3 MB kroz VPN."
                        ),
                        Modifier.padding(vertical = 8.dp), fontSize = 14.sp, color = C.soft
                    )
                    BigButton(
                        if (speedRun) t("Testing…", "Mjerim…") else t("Start", "Pokreni"),
                        null,
                        !speedRun,
                    ) {
                        // Guards against a second tap that lands before recomposition disables the
                        // button, which would launch two tests at once.
                        if (!speedRun) {
                            speedRun = true
                            // The scope is tied to this composition, so leaving the screen cancels
                            // the test coroutine.
                            scope.launch {
                                // The result string from runSpeed replaces the description text in
                                // the card.
                                speed = vm.runSpeed()
                                speedRun = false
                            }
                        }
                    }
                }
            }
        }

        if (features.diag) {
            // Remembered per composition, so after a successful send the button stays disabled
            // until the screen is left and opened again.
            var sending by remember { mutableStateOf(false) }
            var sent by remember { mutableStateOf(false) }
            Card(Modifier.padding(horizontal = 18.dp, vertical = 12.dp).fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text(
                        t("Still not working?", "I dalje ne radi?"),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = C.text,
                    )
                    Text(
                        t(
                            "Send this test to support. They will see if the problem is on the server or on your network. Best with the VPN disconnected.",
                            "Pošalji ovaj test podršci. Vidjet će je li problem na serveru ili na tvojoj mreži. Najbolje dok VPN nije spojen."
                        ),
                        Modifier.padding(vertical = 8.dp), fontSize = 14.sp, color = C.soft
                    )
                    BigButton(
                        when {
                            sending -> t("Sending…", "Šaljem…")
                            sent -> t("Sent ✓", "Poslano ✓")
                            else -> t("Send to support", "Pošalji podršci")
                        },
                        null,
                        !sending && !sent,
                    ) {
                        if (!sending && !sent) {
                            sending = true
                            // On a failed send, ok is false, so sent stays false and the button
                            // becomes active again for a retry.
                            vm.sendDiag { ok ->
                                sending = false
                                sent = ok
                            }
                        }
                    }
                }
            }
            Text(
                t("VPN engine log", "Log VPN motora"),
                Modifier.padding(start = 20.dp, top = 16.dp, bottom = 6.dp),
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = C.soft
            )
            Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
                // A blank log, including one that is only whitespace, shows the hint text instead.
                Text(
                    log.ifBlank { t("Empty. Connect the VPN to create a log.", "Prazno. Spoji VPN da nastane log.") },
                    Modifier.padding(12.dp), fontSize = 10.sp, color = C.soft, fontFamily = FontFamily.Monospace
                )
            }
        }
        // Bottom spacing keeps the last card clear of the screen edge when scrolled to the end.
        Spacer(Modifier.height(24.dp))
    }
}
