package com.velrarel.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Dlg(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Dismissing and the Close button both call onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(t("Close", "Zatvori")) } },
        title = { Text(title, color = C.text) },
        text = { Column { content() } },
        containerColor = C.card,
    )
}

/**
 * Any status not listed here, including unknown strings, reads as disabled; "expiring" shows the
 * same text as "active".
 */
fun statusText(st: String?): String = when (st) {
    "active", "expiring" -> t("Active VPN access", "VPN pristup aktivan")
    "expired"  -> t("Expired", "Istekao")
    "grace"    -> t("Expired, grace period", "Istekao, grace period")
    "limited"  -> t("Data limit used up", "Potrošen promet")
    "devices"  -> t("Too many devices", "Previše uređaja")
    // Null means no status is known, so a dash is shown instead of the disabled text.
    null       -> "—"
    else       -> t("Disabled", "Ugašen")
}

/**
 * Any key other than "bs" or "en" shows the phone-language label.
 */
internal fun langName(k: String) = when (k) {
    "bs" -> "Bosanski"
    "en" -> "English"
    else -> t("Phone language", "Jezik telefona")
}

/**
 * Unrecognised accent keys fall back to the red label.
 */
internal fun accentName(k: String) = when (k) {
    "ljubicasta" -> t("Purple", "Ljubičasta")
    "zelena" -> t("Green", "Zelena")
    "plava" -> t("Blue", "Plava")
    else -> t("Red", "Crvena")
}

@Composable
internal fun Chev() = Icon(Icons.Outlined.ChevronRight, null, tint = C.muted)

@Composable
private fun GroupTitle(s: String) {
    Text(
        s,
        modifier = Modifier.padding(start = 22.dp, top = 22.dp, bottom = 8.dp),
        color = C.soft,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
