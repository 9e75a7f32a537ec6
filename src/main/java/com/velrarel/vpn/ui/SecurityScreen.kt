/*
 * Builds the security settings screen. It reads account, settings, split, connection, lockdown and
 * always-on state from the view model as Compose state, and shows one row per protection that the
 * account's features enable. Switch changes go back through the view model's setters, while the
 * split row hands control to the caller's onApps. The kill switch row only opens a dialog that can
 * launch Android's own VPN settings. SecGroup, SecRow, SecSwitch and Pill are the shared building
 * blocks for the rows, with SecSwitch and the kill switch row both built on SecRow.
 */
package com.velrarel.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.VideoCall
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrarel.vpn.bg.Status
import com.velrarel.vpn.data.Features
import com.velrarel.vpn.data.Store

@Composable
fun SecurityScreen(vm: MainViewModel, onApps: () -> Unit) {
    val account by vm.account.collectAsState()
    val sec by vm.sec.collectAsState()
    val splitOn by vm.splitOn.collectAsState()
    val status by vm.status.collectAsState()
    val lockdown by vm.lockdown.collectAsState()
    val alwaysOn by vm.alwaysOn.collectAsState()
    // With no account loaded, a default Features instance decides which rows appear, so the screen
    // still renders before account data arrives.
    val f = account?.features ?: Features()
    val ctx = LocalContext.current
    // This flag lives only in this composition. It is set by the kill switch row and cleared by
    // every dialog button and by dismissal.
    var ksDialog by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
    ) {
        // The fallback title is used whenever account is null, and the refresh icon calls
        // vm.refresh().
        TopBar(account?.brand ?: "Example Tunnel", Icons.Outlined.Refresh, { vm.refresh() })
        SectionTitle(t("Security", "Sigurnost"))
        Text(
            t("Changes apply right away. If you are connected, the VPN reconnects in a second.",
              "Promjene važe odmah. Ako si spojen, VPN se ponovo spoji za sekundu."),
            modifier = Modifier.padding(horizontal = 20.dp),
            color = C.muted, fontSize = 13.sp
        )
        Spacer(Modifier.height(14.dp))
        SecGroup {
            if (f.killswitch) {
                // The subtitle checks lockdown first, then alwaysOn, then whether the tunnel is
                // started. For example, lockdown false with alwaysOn true shows the always-on text
                // whatever the status is. The pill reflects lockdown alone.
                SecRow(
                    Icons.Outlined.Lock, "Kill Switch",
                    if (lockdown) t("On: no internet without VPN", "Uključen: bez VPN-a nema interneta")
                    else if (alwaysOn) t("Always-on is on, blocking is off", "Uvijek uključen je upaljen, blokada nije")
                    else if (status == Status.Started) t("Off. Tap to turn on in Android settings", "Isključen. Dodirni da ga uključiš u postavkama")
                    else t("Set up in Android VPN settings", "Uključuje se u Android postavkama VPN-a"),
                    { Pill(if (lockdown) t("On", "Uključen") else t("Off", "Isključen"), lockdown) },
                    onClick = { ksDialog = true }
                )
            }
            if (f.dns) {
                SecSwitch(
                    Icons.Outlined.Dns, t("DNS protection", "DNS zaštita"),
                    if (sec.dnsProtect) {
                        // Any filter value other than "ads" or "adult" gets the malware label,
                        // including unknown strings. For example, ["ads", "x"] gives "Blocks: ads,
                        // malware".
                        val cats = f.dnsFilters.map {
                            when (it) { "ads" -> t("ads", "reklame"); "adult" -> t("adult sites", "sadržaj za odrasle"); else -> t("malware", "malver") }
                        }
                        // An empty filter list still counts as protection on, and the subtitle
                        // then only says DNS goes through the server.
                        if (cats.isEmpty()) t("DNS through the VPN server", "DNS ide preko VPN servera")
                        else t("Blocks: ", "Blokira: ") + cats.joinToString(", ")
                    } else t("Encrypted 1.1.1.1, no filtering", "Šifrovani 1.1.1.1, bez filtriranja"),
                    sec.dnsProtect, onChange = { vm.setDns(it) }
                )
            }
            if (f.split) {
                // The bypass count appears only when splitOn is true and Store.splitApps has
                // entries. The trailing lambda is empty but not null, so SecRow still adds its 8
                // dp spacer before it.
                SecRow(
                    Icons.Outlined.Apps, "Split tunneling",
                    if (splitOn && Store.splitApps.isNotEmpty())
                        t("${Store.splitApps.size} apps bypass the VPN", "${Store.splitApps.size} aplikacija ide mimo VPN-a")
                    else t("All apps use the VPN", "Sve aplikacije idu kroz VPN"),
                    {},
                    onClick = onApps
                )
            }
            if (f.ipleak) {
                SecSwitch(
                    Icons.Outlined.Shield, t("IP leak protection", "IP leak zaštita"),
                    t("Blocks IPv6 and traffic outside the VPN", "Blokira IPv6 i promet mimo VPN-a"),
                    sec.ipLeak, onChange = { vm.setIpLeak(it) }
                )
            }
            if (f.webrtc) {
                // This is the last possible row in the group, so it hides its divider.
                SecSwitch(
                    Icons.Outlined.VideoCall, t("WebRTC protection", "WebRTC zaštita"),
                    t("Blocks STUN requests that reveal IP addresses", "Blokira STUN upite koji otkrivaju IP adresu"),
                    sec.webrtc, hideDivider = true, onChange = { vm.setWebrtc(it) }
                )
            }
        }
        // This repeats the five feature flags that gate the rows above. If all of them are off,
        // the group's card has no rows and this message is shown instead.
        if (!f.killswitch && !f.dns && !f.split && !f.ipleak && !f.webrtc) {
            Text(t("Your provider has not enabled extra security options.", "Prodavac nije uključio dodatne sigurnosne opcije."),
                modifier = Modifier.padding(20.dp), color = C.muted)
        }
        Spacer(Modifier.height(14.dp))
        Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
            Text(
                t("Kill Switch and DNS are Android level protection. IP leak protection covers most, but some apps you set to bypass let go of local v6 traffic.",
                  "Kill Switch i DNS su zaštita nivoa Android. IP leak zaštita pokriva najviše, ali neke aplikacije koje si izuzeo ostavljaju lokalni v6 promet."),
                color = C.muted, fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(24.dp))
    }

    if (ksDialog) {
        // The dialog is declared outside the scrolling Column, so it is not part of the scrolled
        // content.
        AlertDialog(
            onDismissRequest = { ksDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    ksDialog = false
                    runCatching {
                        // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is not
                        // an Activity. runCatching swallows a failure, such as no activity
                        // handling ACTION_VPN_SETTINGS, so the button then only closes the dialog.
                        ctx.startActivity(
                            android.content.Intent(android.provider.Settings.ACTION_VPN_SETTINGS)
                                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                }) { Text(t("Open settings", "Otvori postavke")) }
            },
            dismissButton = { TextButton(onClick = { ksDialog = false }) { Text(t("Cancel", "Odustani")) } },
            title = { Text("Kill Switch") },
            text = { Text(t("To enable it: Android settings, VPN, this app, settings (gear), Block connections without VPN.",
                            "Da ga uključiš: Android postavke, VPN, ova aplikacija, postavke (zupčanik), Block connections without VPN.")) },
            containerColor = C.card
        )
    }
}

@Composable
fun SecGroup(content: @Composable () -> Unit) {
    Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
        Column { content() }
    }
}

@Composable
fun SecRow(
    icon: ImageVector, title: String, sub: String,
    trailing: (@Composable () -> Unit)? = {},
    hideDivider: Boolean = false,
    onClick: (() -> Unit)? = null
) {
    Row(
        Modifier.fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(11.dp))
                .background(C.red.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, Modifier.size(21.dp), tint = C.redHi) }
        Spacer(Modifier.width(14.dp))
        // The weight gives the text column all width left after the icon and trailing content, so
        // long subtitles wrap instead of pushing the trailing content off the row.
        Column(Modifier.weight(1f)) {
            Text(title, color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Text(sub, color = C.muted, fontSize = 13.sp)
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        }
    }
    if (!hideDivider) {
        // The 68 dp start inset equals 16 dp row padding plus the 38 dp icon box plus the 14 dp
        // spacer, so the divider starts under the title text.
        Box(Modifier.padding(start = 68.dp)) { Divider() }
    }
}

@Composable
fun SecSwitch(
    icon: ImageVector, title: String, sub: String, on: Boolean,
    hideDivider: Boolean = false, onChange: (Boolean) -> Unit
) {
    SecRow(
        icon, title, sub,
        trailing = {
            Switch(
                checked = on, onCheckedChange = onChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White, checkedTrackColor = C.red
                )
            )
        },
        hideDivider = hideDivider,
        onClick = { onChange(!on) }
    )
}

@Composable
fun Pill(text: String, on: Boolean) {
    Text(
        text,
        modifier = Modifier.clip(RoundedCornerShape(8.dp))
            .background((if (on) C.green else C.muted).copy(alpha = 0.14f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
        color = if (on) C.green else C.muted,
        fontSize = 12.sp, fontWeight = FontWeight.SemiBold
    )
}
