/*
 * Shows a searchable list of VPN server locations and lets the user pick one to connect through.
 * Account, pings, favorites and the selected server id come from the view model as collected
 * state. The search query and the chosen category chip are local state. Servers are filtered first
 * by category and then by the query, and sorted by ping. Tapping a card calls vm.select and then
 * onPicked. Tapping a star only toggles that favorite. The id -1 stands for the automatic
 * "fastest" entry at the top of the unfiltered list.
 */
package com.velrarel.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrarel.vpn.data.Server

@Composable
fun LocationsScreen(vm: MainViewModel, onPicked: () -> Unit) {
    // Each emission from these flows recomposes the screen, and the tag, filter and sort chains
    // below are recomputed on every recomposition rather than remembered.
    val account by vm.account.collectAsState()
    val pings by vm.pings.collectAsState()
    val favorites by vm.favorites.collectAsState()
    val selectedServer by vm.selected.collectAsState()
    // Plain remember keeps query and chip choice across recompositions only, so both reset to
    // empty and "all" when the screen leaves composition or the activity is recreated.
    var query by remember { mutableStateOf("") }
    var selectedTag by remember { mutableStateOf("all") }
    // With no account the list is empty, so every filter yields nothing and only the header or the
    // empty-state text can appear.
    val servers = account?.servers.orEmpty()
    val tags = listOf(
        "all" to t("All", "Svi"),
        "fav" to t("Favorites", "Omiljeni"),
        "dedicated" to t("Dedicated IP", "Moja IP (Dedicated)"),
        "streaming" to "Streaming",
        "gaming" to "Gaming",
        "p2p" to "P2P / Torrent",
        "static" to t("Static IP", "Statička IP"),
        "obfuscated" to t("Obfuscated", "Zaštita od blokada"),
        "double" to "Double VPN",
        "multihop" to "Multihop",
        "special" to t("Special", "Specijalni")
    )
    // Only offer categories that at least one server belongs to
    val visibleTags = tags.filter { (tag, _) ->
        tag == "all" || tag == "fav" || servers.any { it.tags.contains(tag) || it.kind == tag }
    }
    // "all" hides chain servers, "fav" matches ids in the favorites set, "double" and "multihop"
    // compare against the server kind, and every other chip matches the tags list. Ties in the
    // sort keep the account's order because sortedBy is stable. For example, pings {1:40, 2:-1}
    // with server 3 unpinged puts 1 first, then 2 and 3 at 99999 in their original order.
    val filtered = servers
        .filter { server ->
            when (selectedTag) {
                "all" -> !server.isChain
                "fav" -> favorites.contains(server.id)
                "double", "multihop" -> server.kind == selectedTag
                else -> server.tags.contains(selectedTag)
            }
        }
        .filter { server ->
            query.isBlank() || listOf(server.name, server.city, server.countryName, server.country)
                .any { it.contains(query, ignoreCase = true) }
        }
        // Servers without a valid ping are sorted last
        .sortedBy { pings[it.id]?.takeIf { value -> value >= 0 } ?: 99999 }
    // Fallback title shown while no account is loaded.
    val brand = account?.brand ?: "Nimbus Tunnel"

    Column(Modifier.fillMaxSize()) {
        // The refresh icon in the top bar calls vm.refresh.
        TopBar(brand, Icons.Outlined.Refresh) { vm.refresh() }
        SectionTitle(t("Locations", "Lokacije"))
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .padding(horizontal = 18.dp)
                .fillMaxWidth()
                .height(52.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(C.card)
                .border(1.dp, C.line2, RoundedCornerShape(14.dp))
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Outlined.Search, null, tint = C.muted)
            Spacer(Modifier.width(12.dp))
            // The placeholder is drawn in the same Box underneath the text field. It shows only
            // while query is empty, so a query of just spaces hides it even though filtering
            // treats it as blank.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                if (query.isEmpty()) Text(t("Search countries or cities", "Traži državu ili grad"), color = C.muted, fontSize = 16.sp)
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    textStyle = TextStyle(color = C.text, fontSize = 16.sp),
                    cursorBrush = SolidColor(C.red),
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the favorites chip gets an icon. Tapping a chip replaces selectedTag, which
            // reruns the filter on the next recomposition.
            visibleTags.forEach { (key, label) -> Chip(label, selectedTag == key, if (key == "fav") Icons.Outlined.StarBorder else null) { selectedTag = key } }
        }
        Spacer(Modifier.height(10.dp))
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The automatic-choice card appears only in the unfiltered "all" view with a blank
            // query.
            if (selectedTag == "all" && query.isBlank()) item { LocationsHeader(vm, onPicked, selectedServer) }
            // Keying items by server id lets rows keep their identity when ping updates reorder
            // the list. LazyColumn rejects duplicate keys, so server ids must be unique.
            items(filtered, key = { it.id }) { server -> ServerRow(server, vm, onPicked, selectedServer, pings, favorites) }
            // The message wording depends on whether the favorites chip is active.
            if (filtered.isEmpty()) item { EmptyLocations(selectedTag == "fav") }
        }
    }
}

/**
 * Turns a tag key into the label used in row subtitles. Unknown keys are returned unchanged. Some
 * labels differ from the chip labels, such as "P2P" instead of "P2P / Torrent".
 */
fun tagName(k: String): String = when (k) { "special" -> t("Special","Specijalni"); "double" -> "Double VPN"; "gaming" -> "Gaming"; "static" -> t("Static IP","Statička IP"); "streaming" -> "Streaming"; "p2p" -> "P2P"; "obfuscated" -> t("Obfuscated","Zaštita od blokada"); "multihop" -> "Multihop"; "dedicated" -> t("Your dedicated IP","Tvoja IP"); else -> k }

/**
 * Pill-shaped toggle button. When selected it fills with C.red and its icon and text turn white;
 * otherwise it has a transparent background with a C.line2 border.
 */
@Composable
private fun Chip(text: String, selected: Boolean, icon: ImageVector? = null, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(42.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) C.red else androidx.compose.ui.graphics.Color.Transparent)
            .border(1.dp, if (selected) C.red else C.line2, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon?.let { Icon(it, null, Modifier.size(18.dp), tint = if (selected) androidx.compose.ui.graphics.Color.White else C.red); Spacer(Modifier.width(8.dp)) }
        Text(text, color = if (selected) androidx.compose.ui.graphics.Color.White else C.soft, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** The automatic choice, first in the unfiltered list. */
@Composable
private fun LocationsHeader(vm: MainViewModel, onPicked: () -> Unit, selectedServer: Int) {
    // currentServer may return null. The flag then gets an empty country code and the city line
    // shows a dash.
    val server = vm.currentServer()
    // Highlighted when the stored selection is -1. Tapping stores -1 and then runs onPicked.
    Card(Modifier.fillMaxWidth(), selectedServer == -1, { vm.select(-1); onPicked() }) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Flag(server?.country ?: "")
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(t("Fastest server", "Najbrži server"), color = C.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(server?.city ?: "—", color = C.muted, fontSize = 13.sp)
            }
        }
    }
}

/**
 * One selectable card per server, highlighted when its id equals the stored selection.
 */
@Composable
private fun ServerRow(
    server: Server, vm: MainViewModel, onPicked: () -> Unit, selectedServer: Int,
    pings: Map<Int, Int>, favorites: Set<Int>,
) {
    Card(Modifier.fillMaxWidth(), server.id == selectedServer, { vm.select(server.id); onPicked() }) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Flag(server.country)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // Chain servers show their own name; other servers show the country name.
                Text(if (server.isChain) server.name else server.countryName,
                    color = C.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // The subtitle is the route for chains or the city otherwise, followed by tag
                // labels. Blank parts are dropped and the rest are joined with a middle dot. For
                // example, city "Paris" with tags ["p2p","streaming"] gives "Paris · P2P ·
                // Streaming".
                Text((listOf(if (server.isChain) server.route else server.city) + server.tags.map(::tagName))
                    .filter { it.isNotBlank() }.joinToString(" · "), color = C.muted, fontSize = 13.sp)
            }
            // A server with no ping entry passes null here.
            PingDot(pings[server.id])
            Spacer(Modifier.width(10.dp))
            val fav = server.id in favorites
            // The star has its own clickable, which takes the tap, so toggling a favorite does not
            // select the server or call onPicked.
            Icon(
                if (fav) Icons.Filled.Star else Icons.Outlined.StarBorder, t("Favorite", "Omiljeni"),
                Modifier.size(26.dp).clip(CircleShape).clickable { vm.toggleFavorite(server.id) },
                tint = if (fav) C.red else C.muted,
            )
        }
    }
}

/**
 * Full-width centered hint shown as the only list item when filtering leaves nothing.
 */
@Composable
private fun EmptyLocations(fav: Boolean) {
    Text(
        if (fav) t("No favorites yet. Tap the star next to a location.", "Još nemaš omiljenih. Dodirni zvjezdicu pored lokacije.")
        else t("No locations match your search.", "Nijedna lokacija ne odgovara pretrazi."),
        Modifier.fillMaxWidth().padding(24.dp), color = C.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
    )
}
