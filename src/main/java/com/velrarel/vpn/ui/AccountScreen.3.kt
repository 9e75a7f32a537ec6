package com.velrarel.vpn.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ToggleLine(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Keyed on checked, so a new value from the caller replaces the local copy; until then the
    // switch flips at once even if the caller never passes the change back.
    var v by remember(checked) { mutableStateOf(checked) }
    // Tapping anywhere on the row toggles as well, reporting the new value the same way the switch
    // does.
    Row(
        Modifier.fillMaxWidth().clickable { v = !v; onChange(v) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = C.text, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(
            checked = v, onCheckedChange = { v = it; onChange(it) },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = C.red,
            ),
        )
    }
}

@Composable
private fun KV(k: String, v: String) {
    // Top alignment keeps the key on the first line when the value wraps.
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.Top) {
        Text(k, color = C.muted, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(v, color = C.text, fontSize = 14.sp,
            fontWeight = FontWeight.Medium)
    }
}
