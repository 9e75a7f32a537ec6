/*
 * Renders the home screen as one vertically scrolling column, driven by state flows collected from
 * the view model: account, connection status, pings, favorites, speed and the current selection.
 * The status is reduced to two flags: on means Started, and busy means Starting or Stopping. These
 * flags pick the colours, captions and icons throughout and are passed down to PowerRing. The
 * screen never changes the connection itself: the ring and the big button both call onToggle, the
 * server card calls onLocations, and only the star writes back, through toggleFavorite. The
 * elapsed-time stat reads VpnState.connectedAt and refreshes once a second while on is true.
 */
package com.velrarel.vpn.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.GppBad
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velrarel.vpn.bg.Status
import com.velrarel.vpn.bg.VpnState

import kotlinx.coroutines.delay

// Home: brand bar, protection status + power ring (tap toggles),
// server card that opens the location list, 3 stats row, speed test, big CTA.
@Composable
fun HomeScreen(
    vm: MainViewModel,
    onToggle: () -> Unit,
    onLocations: () -> Unit,
    onSettings: () -> Unit,
    onSpeedTest: () -> Unit = {},
) {
    val account by vm.account.collectAsState()
    val status by vm.status.collectAsState()
    val pings by vm.pings.collectAsState()
    val favorites by vm.favorites.collectAsState()
    val speed by vm.speed.collectAsState()
    // read so that a change of selection recomposes the screen
    vm.selected.collectAsState().value
    // currentServer() is called on every recomposition rather than remembered, so it follows the
    // selection read just above. It may return null, and each use below falls back with a safe
    // call or a placeholder.
    val server = vm.currentServer()
    val on = status == Status.Started
    // Any status other than the three named ones counts as neither on nor busy, so the screen
    // shows the disconnected icon, the redHi label and the Connect caption.
    val busy = status == Status.Starting || status == Status.Stopping

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // While account is null, or carries no brand, a built-in default title is shown instead.
        TopBar(account?.brand ?: "Nimbus Shield", Icons.Outlined.Settings, onSettings)

        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    if (on) Icons.Outlined.VerifiedUser else Icons.Outlined.GppBad, null,
                    Modifier.size(26.dp),
                    if (on) C.green else C.red,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    when (status) {
                        Status.Started -> t("PROTECTED", "ZA\u0160TI\u0106EN")
                        Status.Starting -> t("CONNECTING\u2026", "SPAJANJE\u2026")
                        Status.Stopping -> t("DISCONNECTING\u2026", "PREKIDANJE\u2026")
                        else -> t("NOT PROTECTED", "NISI ZA\u0160TI\u0106EN")
                    },
                    color = if (on) C.green
                    else if (busy) C.amber else C.redHi,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
                )
            }
            Text(
                t(
                    if (on) "Your connection is secure" else "Your connection is not secure",
                    if (on) "Tvoja veza je sigurna" else "Tvoja veza nije za\u0161ti\u0107ena",
                ),
                color = C.soft, fontSize = 15.sp,
                modifier = Modifier.padding(top = 2.dp),
            )
        }

        PowerRing(on, busy, onToggle)

        // Server card — whole card opens the location list
        Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth(), on, onLocations) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Flag(server?.country ?: "", 48.dp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            when {
                                // A selection of -1 is checked before the server itself, so the
                                // fastest-server title wins even when currentServer() returns a
                                // server. Otherwise a chain shows its name, any other server shows
                                // its country name, and a dash is shown when nothing resolves.
                                vm.selected.value == -1 -> t("Fastest server", "Najbr\u017ei server")
                                server != null && server.isChain -> server.name
                                server != null -> server.countryName
                                else -> "—"
                            },
                            color = C.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Icon(Icons.Outlined.ChevronRight, null, Modifier.size(20.dp), C.red)
                    }
                    Text(
                        server?.let {
                            if (it.isChain) it.route else "${it.countryName} · ${it.city}"
                        } ?: t("No server", "Nema servera"),
                        color = C.muted, fontSize = 14.sp,
                    )
                    // p is null when there is no server or no ping recorded for its id. The
                    // Optimal tag needs 0 ≤ p ≤ 120, so 85 shows it, while 121 or a negative value
                    // does not.
                    val p = server?.let { pings[it.id] }
                    Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        PingDot(p)
                        if (p != null && p in 0..120)
                            Text("  •  ${t("Optimal", "Optimalno")}", color = C.green, fontSize = 13.sp)
                    }
                }
                // The star exists only for a resolved server. Its filled or outlined look comes
                // from the collected favorites set, so it changes only after that flow emits
                // following toggleFavorite.
                server?.let { s ->
                    val fav = s.id in favorites
                    Icon(
                        if (fav) Icons.Filled.Star else Icons.Outlined.StarBorder, null,
                        Modifier.size(28.dp).clip(CircleShape).clickable { vm.toggleFavorite(s.id) },
                        if (fav) C.red else C.muted,
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
            Row(Modifier.padding(vertical = 14.dp), verticalAlignment = Alignment.Top) {
                // now is remembered so the last tick survives recomposition. The effect is keyed
                // on on, so a change of connection state cancels the running loop. A relaunch with
                // on false exits at once, which freezes the ticker.
                val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
                LaunchedEffect(on) {
                    while (on) {
                        now.longValue = System.currentTimeMillis()
                        delay(1000)
                    }
                }
                // Elapsed seconds, which stay 0 when disconnected or when connectedAt is not
                // positive. For example, 3725 s formats as 3725/3600 = 1, (3725 % 3600)/60 = 2 and
                // 3725 % 60 = 5, giving "01:02:05"; past 99 hours the first field simply widens.
                val t = if (on && VpnState.connectedAt > 0) (now.longValue - VpnState.connectedAt) / 1000 else 0L
                Stat(
                    Icons.Outlined.Schedule, t("Connection Time", "Vrijeme veze"),
                    "%02d:%02d:%02d".format(t / 3600, (t % 3600) / 60, t % 60), "",
                    Modifier.weight(1f),
                )
                VLine()
                // fmtSpeed yields a number and unit pair, which Stat draws as two texts so the
                // unit can be smaller and bottom-aligned.
                val d = fmtSpeed(speed.down)
                Stat(Icons.Outlined.ArrowDownward, t("Download", "Preuzimanje"), d.first, d.second, Modifier.weight(1f))
                VLine()
                val u = fmtSpeed(speed.up)
                Stat(Icons.Outlined.ArrowUpward, t("Upload", "Slanje"), u.first, u.second, Modifier.weight(1f))
            }
        }

        // The speed-test link appears only while connected. When account or its features is null
        // it defaults to shown, so only an explicit false hides it.
        if (on && (account?.features?.speedtest ?: true)) {
            Text(
                t("Test speed \u2192", "Izmjeri brzinu \u2192"),
                color = C.redHi, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 10.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onSpeedTest)
                    .padding(8.dp),
            )
        }

        Spacer(Modifier.height(10.dp))
        Box(Modifier.padding(horizontal = 18.dp)) {
            // The caption checks on before busy, but the button receives the same onToggle as the
            // ring, so a tap during Starting or Stopping still reaches that callback.
            BigButton(
                when {
                    on -> t("Disconnect", "Prekini vezu")
                    busy -> t("Please wait\u2026", "Sa\u010dekaj\u2026")
                    else -> t("Connect", "Spoji se")
                },
                Icons.Outlined.PowerSettingsNew, true, onToggle,
            )
        }

        (account?.announce?.takeIf { it.isNotBlank() })?.let { ann ->
            Spacer(Modifier.height(12.dp))
            // This card is built only when the account's announce text is non-null and not blank,
            // so whitespace-only text draws nothing.
            Card(Modifier.padding(horizontal = 18.dp).fillMaxWidth()) {
                Text(ann, Modifier.padding(14.dp), color = C.amber, fontSize = 14.sp)
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Vertical divider between stats, matching the height of a Stat column.
 */
@Composable private fun VLine() {
    Box(Modifier.width(1.dp).height(56.dp).background(C.line))
}

/**
 * One stat column with icon, label and value. An empty unit skips the trailing text, which is how
 * the connection-time stat, passing "", shows just the clock.
 */
@Composable private fun Stat(
    icon: ImageVector, label: String, value: String, unit: String, modifier: Modifier,
) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, null, Modifier.size(22.dp), C.soft)
        Text(label, color = C.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = C.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            if (unit.isNotEmpty())
                Text(" $unit", color = C.soft, fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 2.dp))
        }
    }
}

// Layered glowing rings + a sweep spinner arc.
@Composable
private fun PowerRing(on: Boolean, busy: Boolean, onToggle: () -> Unit) {
    // One infinite transition drives both animations. pulse runs 0 to 1 every 2.2 s and restarts.
    // sweep turns 0 to 360 degrees in 1.2 s while busy, or 9 s otherwise, so a change of busy also
    // changes the spin speed.
    val t = rememberInfiniteTransition(label = "ring")
    val pulse by t.animateFloat(
        0f, 1f, infiniteRepeatable(tween(2200, easing = LinearEasing), RepeatMode.Restart), label = "pulse",
    )
    val sweep by t.animateFloat(
        0f, 360f, infiniteRepeatable(tween(if (busy) 1200 else 9000, easing = LinearEasing)), label = "spin",
    )
    // The ring colour is red when connected, amber while changing state, and a dark red when off.
    val col = when {
        on -> C.red
        busy -> C.amber
        else -> Color(0xFF5A1C24)
    }
    // With a remembered interaction source and no indication, the whole 300 dp box toggles on tap
    // without a ripple.
    val src = remember { MutableInteractionSource() }
    Box(
        Modifier
            .fillMaxWidth()
            .height(300.dp)
            .clickable(interactionSource = src, indication = null, onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(290.dp)) {
            val c = center
            // All radii are fractions of max, half the smaller canvas side. On the 290 dp canvas
            // max is 145 dp, so the solid ring at 0.72 sits near 104 dp.
            val max = size.minDimension / 2
            // Background glow is a radial gradient from the ring colour to transparent, stronger
            // at 0.45 alpha when connected than at 0.18 otherwise.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(col.copy(alpha = if (on) 0.45f else 0.18f), Color.Transparent),
                    center = c, radius = max,
                ),
                radius = max, center = c,
            )
            // The pulse grows from 0.62 to 0.98 of max while fading from 0.5 alpha to 0. At pulse
            // 0.5 the radius is 0.8 max and the alpha is 0.25.
            if (on || busy) {
                // expanding pulse ring
                drawCircle(
                    color = col.copy(alpha = (1f - pulse) * 0.5f),
                    radius = max * (0.62f + pulse * 0.36f),
                    center = c, style = Stroke(width = 3.dp.toPx()),
                )
            }
            drawCircle(
                color = col.copy(alpha = 0.35f), radius = max * 0.86f,
                center = c, style = Stroke(width = 1.5.dp.toPx()),
            )
            drawCircle(
                color = col, radius = max * 0.72f,
                center = c, style = Stroke(width = 5.dp.toPx()),
            )
            drawCircle(
                color = col.copy(alpha = 0.5f), radius = max * 0.64f,
                center = c, style = Stroke(width = 1.dp.toPx()),
            )
            // spinning sweep arc
            drawArc(
                brush = Brush.sweepGradient(
                    listOf(Color.Transparent, col, Color.Transparent), center = c,
                ),
                startAngle = sweep, sweepAngle = 120f, useCenter = false,
                topLeft = Offset(c.x - max * 0.79f, c.y - max * 0.79f),
                size = Size(max * 1.58f, max * 1.58f),
                style = Stroke(width = 3.dp.toPx()),
            )
            // The filled disc is drawn last at 0.62 max, just inside the thin ring at 0.64, so it
            // covers the glow's centre and gives a dark face under the logo. The sweep arc, in a
            // square 1.58 max wide, has a radius of 0.79 max and turns between the solid ring and
            // the outer thin ring.
            drawCircle(color = Color(0xFF0E0E13), radius = max * 0.62f, center = c)
        }
        // The content column is centred over the canvas, and taps on it fall through to the
        // clickable box.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo(78.dp)
            Spacer(Modifier.height(12.dp))
            Icon(Icons.Outlined.PowerSettingsNew, null, Modifier.size(34.dp), Color.White)
            Text(
                t(
                    if (on) "Tap to Disconnect" else "Tap to Connect",
                    if (on) "Dodirni za prekid" else "Dodirni za spajanje",
                ),
                color = C.soft, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp),
            )
        }
    }
}
