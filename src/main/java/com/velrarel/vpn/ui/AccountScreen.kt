/*
 * Builds the account tab as one vertically scrolling Compose column. It collects the view model's
 * account, protocol, auto-connect, notification and update flows as state, and shows or hides rows
 * according to the account's feature flags, using a default Features() while no account is loaded.
 * Many rows only set the local dialog string, and a single when block after the column shows the
 * matching dialog; each dialog's close path resets that string to empty. Other rows act directly:
 * they pass "devices", "history" or "diag" to onSub, or start Android intents wrapped in
 * runCatching. Appearance choices write Store and then recreate the activity.
 */
package com.velrarel.vpn.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CardMembership
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.NetworkCheck
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrarel.vpn.BuildConfig
import com.velrarel.vpn.data.Account
import com.velrarel.vpn.data.Features
import com.velrarel.vpn.data.Store
import java.text.DateFormat
import java.util.Date

/**
 * Section label placed above a SecGroup; its start padding is 4 dp deeper than the 18 dp
 * horizontal inset the screen's card rows use.
 */
@Composable
private fun GroupTitle(text: String) = Text(
    text,
    modifier = Modifier.padding(start = 22.dp, end = 18.dp, top = 8.dp, bottom = 4.dp),
    color = C.muted, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold,
    letterSpacing = 1.4.sp,
)

/**
 * One label/value line: the key gets weight 1f, so it takes all the width the value does not need
 * and pushes the value to the right edge.
 */
@Composable
private fun KV(key: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(key, Modifier.weight(1f), color = C.muted, fontSize = 14.sp)
        Text(value, color = C.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Labelled switch with no state of its own. The caller passes the current value and must update
 * its source in onChange, otherwise the switch shows the old value again on the next
 * recomposition.
 */
@Composable
private fun ToggleLine(title: String, enabled: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = C.text, fontSize = 15.sp)
        Switch(
            enabled, onChange,
            colors = SwitchDefaults.colors(
                checkedTrackColor = C.red,
                checkedThumbColor = Color.White,
            ),
        )
    }
}

/**
 * Wraps AlertDialog with a single Close button. Both that button and a dismiss request (back or a
 * tap outside) call onClose, which is where callers reset their dialog selection. The body sits in
 * a column built from verticalScrollModifier.
 */
@Composable
private fun Dlg(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text(t("Close", "Zatvori"), color = C.red) } },
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = { Column(verticalScrollModifier) { content() } },
        containerColor = C.card,
    )
}

/**
 * Maps the server's status string to a label. "active" and "expiring" share one label, null (no
 * account loaded) shows a dash, and any value not listed falls to the disabled label instead of
 * being shown raw.
 */
fun statusText(st: String?): String = when (st) {
    "active", "expiring" -> t("Active VPN access", "VPN pristup aktivan")
    "expired"  -> t("Expired", "Istekao")
    "grace"    -> t("Expired, grace period", "Istekao, grace period")
    "limited"  -> t("Data limit used up", "Potrošen promet")
    "devices"  -> t("Too many devices", "Previše uređaja")
    null       -> "—"
    else       -> t("Disabled", "Ugašen")
}

/**
 * Display name for a stored language key. Only "bs" and "en" have fixed names; anything else, such
 * as the "auto" key the language picker writes, reads as following the phone.
 */
internal fun langName(k: String) = when (k) {
    "bs" -> "Bosanski"
    "en" -> "English"
    else -> t("Phone language", "Jezik telefona")
}

/**
 * Names an accent key. An unknown key falls back to the red label, so every stored value still
 * gets a name.
 */
internal fun accentName(k: String) = when (k) {
    "ljubicasta" -> t("Purple", "Ljubičasta")
    "zelena" -> t("Green", "Zelena")
    "plava" -> t("Blue", "Plava")
    else -> t("Red", "Crvena")
}

/**
 * Muted right chevron. Its null content description marks it as decorative for accessibility
 * services.
 */
@Composable
internal fun Chev() = Icon(Icons.Outlined.ChevronRight, null, tint = C.muted)

/**
 * A getter, so each dialog body gets a freshly built modifier chain rather than one shared
 * instance.
 */
private val verticalScrollModifier get() = Modifier.fillMaxWidth().verticalScrollLight()

/**
 * Entry point of the tab. onSub receives the key of a sub-screen to open, and vm supplies both the
 * state read here and the actions triggered by taps.
 */
@Composable
fun AccountScreen(vm: MainViewModel, onSub: (String) -> Unit) {
    val acc by vm.account.collectAsState()
    val protocol by vm.protocol.collectAsState()
    val autoConnect by vm.autoConnect.collectAsState()
    val bootConnect by vm.bootConnect.collectAsState()
    val notifyDrop by vm.notifyDrop.collectAsState()
    val notifyExpiry by vm.notifyExpiry.collectAsState()
    val update by vm.update.collectAsState()
    val ctx = LocalContext.current
    // Key of the open dialog, with an empty string meaning none. remember keeps it across
    // recompositions but not across activity recreation, so an appearance change also closes the
    // dialog.
    var dialog by remember { mutableStateOf("") }
    // Medium date style in the default locale. createdAt and expiresAt are passed straight to
    // Date(long), so they are handled as epoch milliseconds.
    val df = DateFormat.getDateInstance(DateFormat.MEDIUM)
    // With no account, a default Features() decides which rows and dialog sections appear.
    val f = acc?.features ?: Features()

    Column(
        Modifier.fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        // The refresh action calls vm.refresh. The title uses a fixed brand name until the account
        // provides one.
        TopBar(acc?.brand ?: "Harbor Shield", Icons.Outlined.Refresh) { vm.refresh() }
        SectionTitle(t("My Account", "Moj nalog"))
        Spacer(Modifier.height(12.dp))

        // Hero: ime + avatar
        Row(Modifier.padding(horizontal = 18.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(64.dp).clip(CircleShape)
                    .background(C.red.copy(alpha = 0.15f))
                    .border(2.dp, C.red, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Outlined.Person, null, Modifier.size(34.dp), tint = C.red) }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f)) {
                Text(acc?.username ?: "—", color = C.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // A createdAt of 0 or below counts as unknown and shows a dash instead of the
                // formatted epoch start.
                val since = acc?.createdAt?.takeIf { it > 0 }?.let { df.format(Date(it)) } ?: "—"
                Text(t("Member since ", "Član od ") + since, color = C.muted, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(16.dp))
        // CredentialsCard gets the same df, so its dates match the ones in the subscription
        // dialog.
        Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth(), true) {
            CredentialsCard(acc, df)
        }
        Spacer(Modifier.height(14.dp))

        // Promet + lokacije
        SecGroup {
            // A limit of 0 or less means no cap. With limit 0 the row shows the unlimited title
            // and only the amount used; with a positive limit it shows used / limit, both through
            // fmtBytes.
            val limit = acc?.trafficLimit ?: 0
            SecRow(
                Icons.Outlined.AllInclusive,
                t(if (limit > 0) "Data" else "Unlimited bandwidth",
                    if (limit > 0) "Promet" else "Neograničen promet"),
                if (limit > 0) fmtBytes(acc?.trafficUsed ?: 0) + " / " + fmtBytes(limit)
                else fmtBytes(acc?.trafficUsed ?: 0) + t(" used", " potrošeno"),
            )
            // Chain entries are excluded, so only servers with isChain false count as locations.
            // With no account the count is 0.
            val n = acc?.servers?.count { !it.isChain } ?: 0
            SecRow(
                Icons.Outlined.Public,
                t("$n locations", "$n lokacija"),
                t("Switch anytime in Locations", "Mijenjaš kad hoćeš u Lokacijama"),
                null, true,
            )
        }

        GroupTitle(t("Settings", "Podešavanja"))
        SecGroup {
            // The rows in this group only set dialog; the when block after the column decides what
            // opens.
            SecRow(VIcons.Shield, t("Auto-connect", "Automatsko povezivanje"),
                t("Connects when you open or log in", "Spoji se čim otvorite ili upalite mobitel"),
                { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }) { dialog = "auto" }
            // Any protocol value other than "vless" and "shadowsocks", including "auto", is shown
            // as automatic.
            SecRow(VIcons.Speed, t("VPN protocol", "VPN protokol"),
                when (protocol) {
                    "vless" -> "VLESS Reality"
                    "shadowsocks" -> "Shadowsocks 2022"
                    else -> t("Automatic (recommended)", "Automatski (preporučeno)")
                },
                { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }) { dialog = "proto" }
            // The subtitle always names the accent and adds the language only when the language
            // feature is on. The chevron appears only with the look feature. The tap sets dialog
            // to "look" either way, and the dialog body checks both flags again.
            SecRow(VIcons.Settings, t("Appearance", "Izgled aplikacije"),
                t("Color: ${accentName(Store.accent)}", "Boja: ${accentName(Store.accent)}") +
                    if (f.language) t(" · language ${langName(Store.lang)}", " · jezik ${langName(Store.lang)}") else "",
                if (f.look) ({ Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }) else null) {
                dialog = "look"
            }
            SecRow(Icons.Outlined.Notifications, t("Notifications", "Obavijesti"),
                t("Disconnect, expiry", "Pad veze, istek pretplate"),
                { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }, true) { dialog = "notif" }
        }

        GroupTitle(t("Account", "Račun"))
        SecGroup {
            // Shown only when the account lists renew plans; a null or empty list hides the row.
            if (!acc?.renew.isNullOrEmpty()) {
                SecRow(Icons.Outlined.CreditCard,
                    t("Renew subscription", "Produži pretplatu"),
                    t("PayPal or card, days are added right away",
                        "PayPal ili kartica, dani se dodaju odmah"),
                    { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }) {
                    dialog = "renew"
                }
            }
            // Shown only when the account carries referral data. The same ref object supplies the
            // day count here and the code in the "ref" dialog.
            acc?.ref?.let { r ->
                SecRow(Icons.Outlined.CardGiftcard,
                    t("Invite a friend", "Pozovi prijatelja"),
                    t("You both get ${r.days} free days",
                        "Obojica dobijete ${r.days} dana gratis"),
                    { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }) { dialog = "ref" }
            }
            // A blank plan name becomes a dash before the separator. For example, status "grace"
            // ends the line with the grace-period label from statusText.
            SecRow(Icons.Outlined.CardMembership,
                t("Subscription", "Pretplata"),
                (acc?.plan?.takeIf { it.isNotBlank() } ?: "—") + " · " +
                    statusText(acc?.status),
                { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }) { dialog = "sub" }
            // Defaults to 0 active of 1 allowed when there is no account, the same device default
            // the subscription dialog uses.
            if (f.devices)
                SecRow(Icons.Outlined.Devices, t("Devices", "Uređaji"),
                    t("${acc?.devicesActive ?: 0} of ${acc?.devices ?: 1} connected",
                        "${acc?.devicesActive ?: 0} od ${acc?.devices ?: 1} spojeno"),
                    { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }) { onSub("devices") }
            // The last SecRow argument is !f.support, so this row passes true only when the
            // support row below is not drawn.
            if (f.history)
                SecRow(Icons.Outlined.History, t("Activity history", "Povijest aktivnosti"),
                    t("${acc?.history?.size ?: 0} entries", "Zapisa: ${acc?.history?.size ?: 0}"),
                    { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) },
                    !f.support) { onSub("history") }
            // An empty string when absent, so the subtitle falls back to the contact-seller text
            // and the tap finds no URL to open.
            val sup = acc?.support ?: ""
            if (f.support)
                SecRow(Icons.Outlined.SupportAgent, t("Help & Support", "Podrška"),
                    sup.ifBlank { t("Contact your seller", "Javi se prodavcu") },
                    { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }, true) {
                    // A link is opened as is, otherwise an @handle goes to Telegram
                    val handle = Regex("@([A-Za-z0-9_]{4,})").find(sup)
                    // A value starting with "http" is opened as given. For "Write to @help_desk"
                    // the regex captures help_desk and builds a Telegram address. A handle shorter
                    // than four characters, such as "@abc", does not match, so the tap does
                    // nothing.
                    val url = when {
                        sup.startsWith("http") -> sup
                        handle != null -> "https://t.me/${handle.groupValues[1]}"
                        else -> null
                    }
                    // runCatching absorbs the exception thrown when no app can handle the view
                    // intent, leaving the screen unchanged.
                    if (url != null) runCatching {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    }
                }
        }

        Spacer(Modifier.height(14.dp))
        SecGroup {
            // The connection-test row and its sub-screen are offered only with the diag feature.
            if (f.diag)
                SecRow(Icons.Outlined.NetworkCheck, t("Connection test", "Dijagnostika veze"),
                    t("Find out why the internet does not work", "Provjeri zašto internet ne radi"),
                    { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }) { onSub("diag") }
            // With an update pending, the subtitle shows its version and a tap sets
            // updateDismissed back to false. Without one, a tap calls checkUpdate only when the
            // updates feature is on, and otherwise does nothing.
            SecRow(Icons.Outlined.Info, t("Version ", "Verzija ") + BuildConfig.VERSION_NAME,
                if (update == null) "sing-box · GPLv3" else
                    t("Update available: ", "Dostupna nova: ") + update?.version,
                { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = C.muted) }) {
                if (update != null) vm.updateDismissed.value = false
                else if (f.updates) vm.checkUpdate(true)
            }
            // Opens a confirmation dialog instead of logging out directly.
            SecRow(Icons.AutoMirrored.Outlined.Logout, t("Log out", "Odjava"),
                t("You will need your link or QR code again",
                    "Za ponovnu prijavu treba link ili QR kod"),
                null, true) { dialog = "logout" }
        }
        Spacer(Modifier.height(24.dp))
    }

    // A single string selects the dialog, so at most one is open at a time. An unrecognised value
    // shows nothing.
    when (dialog) {
        "auto" -> Dlg(t("Auto-connect", "Automatsko povezivanje"), { dialog = "" }) {
            ToggleLine(t("When the app opens", "Kad otvorim aplikaciju"), autoConnect) { vm.setAutoConnect(it) }
            // The start-up toggle appears only with the boot feature; auto-connect on app open is
            // always offered.
            if (f.boot) ToggleLine(t("When the phone starts", "Kad se telefon upali"), bootConnect) { vm.setBoot(it) }
            Text(
                t("For always-on protection use Kill Switch in Security.",
                    "Za stalnu zaštitu koristi Kill Switch u Sigurnosti."),
                Modifier.padding(top = 8.dp), color = C.muted, fontSize = 13.sp,
            )
        }
        "notif" -> Dlg(t("Notifications", "Obavijesti"), { dialog = "" }) {
            ToggleLine(t("When the VPN disconnects", "Kad se VPN prekine"), notifyDrop) { vm.setNotifyDrop(it) }
            ToggleLine(t("3 days before expiry", "3 dana prije isteka pretplate"), notifyExpiry) { vm.setNotifyExpiry(it) }
        }
        "proto" -> Dlg(t("VPN protocol", "VPN protokol"), { dialog = "" }) {
            // One tap both saves the protocol key through setProtocol and closes the dialog. The
            // current protocol's label is drawn in bold, and "auto" is the key written for the
            // automatic choice.
            listOf(
                "auto" to t("Automatic (recommended)", "Automatski (preporučeno)"),
                "vless" to "VLESS Reality",
                "shadowsocks" to "Shadowsocks 2022",
            ).forEach { (key, label) ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .clickable { vm.setProtocol(key); dialog = "" }
                        .padding(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(label, color = if (protocol == key) C.red else C.text, fontSize = 16.sp,
                        fontWeight = if (protocol == key) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        "look" -> Dlg(t("Appearance", "Izgled aplikacije"), { dialog = "" }) {
            if (f.look) {
                Text(t("Accent color", "Boja akcenta"), color = C.soft, fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each swatch writes Store.accent and then recreates the host activity, and
                    // the selected one gets a white ring. The as? cast yields null when ctx is not
                    // an Activity; in that case only the stored value changes.
                    ACCENTS.forEach { (key, pair) ->
                        Box(
                            Modifier.size(44.dp).clip(CircleShape).background(pair.first)
                                .border(3.dp, if (Store.accent == key) Color.White else Color.Transparent, CircleShape)
                                .clickable { Store.accent = key; (ctx as? android.app.Activity)?.recreate() },
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // Reads Store.amoled directly rather than through the view model. A change is
                // stored and then the activity is recreated, as with the accent.
                ToggleLine(t("AMOLED black background", "AMOLED crna pozadina"), Store.amoled) {
                    Store.amoled = it; (ctx as? android.app.Activity)?.recreate()
                }
                Spacer(Modifier.height(10.dp))
            }
            if (f.language) {
                Text(t("Language", "Jezik"), color = C.soft, fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // "auto" stands for the phone's language. The selected chip is found by
                    // comparing against Store.lang when the dialog is composed.
                    listOf("auto" to t("Phone", "Kao telefon"), "bs" to "Bosanski", "en" to "English").forEach { (lang, label) ->
                        val on = Store.lang == lang
                        Text(
                            label,
                            Modifier.clip(RoundedCornerShape(10.dp))
                                .background(if (on) C.red else C.card2)
                                .clickable { Store.lang = lang; (ctx as? android.app.Activity)?.recreate() }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = if (on) Color.White else C.soft, fontSize = 13.sp,
                        )
                    }
                }
            }
        }
        "sub" -> Dlg(t("Subscription", "Pretplata"), { dialog = "" }) {
            // Repeats the card's plan, status and expiry with the same fallbacks, then adds data
            // and devices.
            KV(t("Plan", "Plan"), acc?.plan?.takeIf { it.isNotBlank() } ?: "—")
            KV(t("Status", "Status"), statusText(acc?.status))
            KV(t("Valid until", "Vrijedi do"),
                acc?.expiresAt?.takeIf { it > 0 }?.let { df.format(Date(it)) } ?: "—")
            val lim = acc?.trafficLimit ?: 0
            // An uncapped plan shows used / ∞ here, where the main row shows the used amount on
            // its own.
            KV(t("Data", "Promet"), if (lim > 0) fmtBytes(acc?.trafficUsed ?: 0) + " / " + fmtBytes(lim)
            else fmtBytes(acc?.trafficUsed ?: 0) + " / ∞")
            // Defaults to 1 device without an account, matching the Devices row.
            KV(t("Devices", "Uređaji"), (acc?.devices ?: 1).toString())
            Text(
                t("To renew, contact your seller.", "Za produženje se javi prodavcu."),
                Modifier.padding(top = 10.dp), color = C.muted, fontSize = 13.sp,
            )
        }
        "ref" -> Dlg(t("Invite a friend", "Pozovi prijatelja"), { dialog = "" }) {
            // If ref is null, the dialog shows only its title and Close button.
            acc?.ref?.let { r ->
                Text(
                    t("Your friend installs the app, taps \"Try free\" and enters your code. " +
                        "When they pay for the first time, you both get ${r.days} free days.",
                        "Prijatelj instalira aplikaciju, klikne \"Probaj besplatno\" i upiše tvoj kod. " +
                        "Kad prvi put plati, obojica dobijete ${r.days} dana gratis."),
                    color = C.soft, fontSize = 14.sp,
                )
                Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
                    Text(r.code, color = C.text, fontSize = 30.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(t("Invited: ${r.invited} · rewarded: ${r.rewarded}",
                        "Pozvano: ${r.invited} · nagrađeno: ${r.rewarded}"),
                        color = C.muted, fontSize = 13.sp)
                }
                Spacer(Modifier.height(14.dp))
                // The shared text ends with the panel's Android download path built from
                // BuildConfig.PANEL_URL. createChooser lets the user pick the app, and runCatching
                // hides any failure to start it.
                BigButton(t("Share", "Podijeli"), null) {
                    val brand = acc?.brand ?: "Harbor Shield"
                    val text = t("Try $brand free. Enter my code ${r.code} in the app: ",
                        "Probaj $brand besplatno. U aplikaciji upiši moj kod ${r.code}: ") +
                        BuildConfig.PANEL_URL + "/download/android"
                    runCatching {
                        ctx.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, text), null))
                    }
                }
            }
        }
        "renew" -> Dlg(t("Renew subscription", "Produži pretplatu"), { dialog = "" }) {
            Text(t("Days are added to your current expiry date.",
                "Dani se dodaju na trenutni datum isteka."),
                Modifier.padding(bottom = 10.dp), color = C.muted, fontSize = 13.sp)
            // A tap calls vm.renew with the plan's id. The callback receives a URL, closes the
            // dialog and opens the URL with an ACTION_VIEW intent.
            acc?.renew?.forEach { plan ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(C.card2)
                        .border(1.dp, C.line2, RoundedCornerShape(12.dp))
                        .clickable {
                            vm.renew(plan.id) { url ->
                                dialog = ""
                                runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                            }
                        }
                        .padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(plan.name, color = C.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(t("${plan.days} days", "${plan.days} dana"),
                            color = C.muted, fontSize = 13.sp)
                    }
                    // Whole prices drop their decimals and others keep two: 5.0 shows as sign +
                    // "5" and 4.5 as sign + "4.50". format uses the default locale, so the
                    // separator may be a comma.
                    val sign = acc!!.currencySign
                    Text(sign + (if (plan.price % 1.0 == 0.0) plan.price.toInt().toString()
                    else "%.2f".format(plan.price)),
                        color = C.redHi, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
            }
            Text(t("Secure payment. We never see your card details.",
                "Sigurno plaćanje. Podatke kartice ne vidimo."),
                Modifier.padding(top = 8.dp), color = C.muted, fontSize = 12.sp)
        }
        "logout" -> AlertDialog(
            onDismissRequest = { dialog = "" },
            confirmButton = {
                TextButton({ dialog = ""; vm.logout() }) {
                    // Confirming clears the dialog and then calls vm.logout. Cancel and outside
                    // taps only clear the dialog.
                    Text(t("Log out", "Odjavi se"), color = C.red)
                }
            },
            dismissButton = { TextButton({ dialog = "" }) { Text(t("Cancel", "Odustani")) } },
            title = { Text(t("Log out?", "Odjaviti se?"), fontWeight = FontWeight.Bold) },
            text = { Text(t("You will need your link or QR code again.",
                "Za ponovnu prijavu treba ti link ili QR kod.")) },
            containerColor = C.card,
        )
    }
}

/** The account's plan, status and valid-until date, inside the card under the avatar. */
@Composable
private fun CredentialsCard(acc: Account?, df: DateFormat) {
    // Uses the same fallbacks as the subscription dialog: a blank plan and an expiry of 0 or less
    // both show a dash.
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        KV(t("Plan", "Plan"), acc?.plan?.takeIf { it.isNotBlank() } ?: "—")
        KV(t("Status", "Status"), statusText(acc?.status))
        KV(t("Valid until", "Vrijedi do"), acc?.expiresAt?.takeIf { it > 0 }?.let { df.format(Date(it)) } ?: "—")
    }
}
