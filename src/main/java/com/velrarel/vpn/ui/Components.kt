/*
 * Shared Compose widgets and text helpers used across the app's screens. The brand logo is built
 * from fixed vector paths defined once at file level in a 200-unit-wide coordinate space, and Logo
 * scales them to the requested size. Flag images are decoded from assets into a process-wide cache
 * keyed by lowercase country code, with an emoji fallback. Most widgets take colours from C. Text
 * choices go through t, which asks Store on each call, so strings follow the current language
 * setting at composition time.
 */
package com.velrarel.vpn.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrarel.vpn.data.Store
import com.velrarel.vpn.data.flagOf

/**
 * linkedMapOf keeps insertion order, so iterating this map yields the four keys in the order
 * written here.
 */
val ACCENTS = linkedMapOf(
    "crvena" to Triple(Color(0xFFE3172B), Color(0xFF9E0C1A), Color(0xFFFF4A5A)),
    "plava" to Triple(Color(0xFF2F6BFF), Color(0xFF1A3FA8), Color(0xFF6B9BFF)),
    "zelena" to Triple(Color(0xFF1FB36B), Color(0xFF0D6B3F), Color(0xFF5FE0A0)),
    "ljubicasta" to Triple(Color(0xFF8A4DFF), Color(0xFF4C22A3), Color(0xFFB68CFF)),
)

/**
 * The shield spans x 10..190 and y 4..220 in a 200-unit space, which is why Logo sizes its canvas
 * to 1.12 times its width.
 */
private val shieldOuter = Path().apply {
    moveTo(100f, 4f); lineTo(190f, 38f); lineTo(190f, 102f)
    cubicTo(190f, 158f, 154f, 200f, 100f, 220f)
    cubicTo(46f, 200f, 10f, 158f, 10f, 102f)
    lineTo(10f, 38f); close()
}

/**
 * The inner shield is inset by 16 units on each side and is painted over the outer one, leaving
 * only a rim of the outer colour visible.
 */
private val shieldInner = Path().apply {
    moveTo(100f, 22f); lineTo(174f, 50f); lineTo(174f, 102f)
    cubicTo(174f, 148f, 145f, 182f, 100f, 199f)
    cubicTo(55f, 182f, 26f, 148f, 26f, 102f)
    lineTo(26f, 50f); close()
}

// Polygon path from consecutive (x, y) pairs
private fun polygon(pts: FloatArray, close: Boolean = true) = Path().apply {
    // Reads the array as x, y pairs: the first pair starts the path and each later pair adds a
    // straight segment. close joins the last point back to the first.
    moveTo(pts[0], pts[1]); for (i in 2 until pts.size step 2) lineTo(pts[i], pts[i + 1]); if (close) close()
}

private val vLeft = polygon(floatArrayOf(100f, 52f, 100f, 104f, 82f, 164f, 54f, 164f))
private val vRight = polygon(floatArrayOf(100f, 52f, 146f, 164f, 118f, 164f, 100f, 104f))
private val vTop = polygon(floatArrayOf(100f, 52f, 111f, 78f, 89f, 78f))
private val aBar = polygon(floatArrayOf(90.5f, 128f, 109.5f, 128f, 114f, 142f, 86f, 142f))

/**
 * Returns the second argument when Store.bosnian() is true and the first otherwise, so
 * t("offline", "ne odgovara") yields one of those two strings.
 */
fun t(en: String, bs: String) = if (Store.bosnian()) bs else en

/**
 * Thresholds are binary powers (1024^4, 1024^3, 1024^2), and precision drops with size. For
 * example, 5,000,000 bytes is 4.77 MB, which prints as "5 MB". Formatting uses the default locale,
 * so the decimal separator may be a comma.
 */
fun fmtBytes(b: Long) = when {
    b >= 1099511627776L -> "%.2f TB".format(b / 1099511627776.0)
    b >= 1073741824L -> "%.1f GB".format(b / 1073741824.0)
    b >= 1048576L -> "%.0f MB".format(b / 1048576.0)
    else -> "%.0f KB".format(b / 1024.0)
}

/**
 * Bytes per second are multiplied by 8 and divided by decimal units. For example, 200,000 B/s
 * gives 1.6, shown as ("1.6", "Mbps"). 100,000 B/s gives 0.8 Mbps, which falls below 1 and becomes
 * ("800", "Kbps").
 */
fun fmtSpeed(bps: Long): Pair<String, String> {
    val mbps = (bps * 8).toDouble() / 1e6
    return if (mbps >= 1) "%.1f".format(mbps) to "Mbps" else ((bps * 8).toDouble() / 1000).let { "%.0f".format(it) } to "Kbps"
}

/** Vertical scrolling with its own remembered state; usable where no composable scope is at hand. */
fun Modifier.verticalScrollLight(): Modifier = composed { verticalScroll(rememberScrollState()) }

@Composable fun ColumnGap(dp: Dp) { Spacer(Modifier.height(dp)) }

@Composable
fun Divider() = Box(Modifier.fillMaxWidth().height(1.dp).background(C.line))

@Composable
fun Glow(modifier: Modifier, color: Color, radius: Float = 0.5f) {
    Canvas(modifier = modifier) {
        drawCircle(
            brush = Brush.radialGradient(listOf(color, Color.Transparent), center = center, radius = size.minDimension * radius),
        )
    }
}

// ── Brand logo: štit + V (vektorski, Canvas) ─────────
@Composable
fun Logo(size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size, size * 1.12f)) {
        // One path unit equals width/200 pixels. Scaling about the origin maps the 0..200 path
        // space onto the canvas without any offset.
        val s = this.size.width / 200f
        withTransform({ scale(s, s, pivot = Offset.Zero) }) {
            // Draw order matters because each path paints over the previous ones: outer shield,
            // dark inner fill, then the V pieces and bar on top.
            drawPath(shieldOuter, C.red)
            drawPath(shieldInner, Color(0xFF121216))
            drawPath(vLeft, C.red)
            drawPath(vRight, C.redDark)
            drawPath(vTop, C.redHi)
            drawPath(aBar, C.redHi)
        }
    }
}

@Composable
fun TopBar(brand: String, right: ImageVector? = null, onRight: () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Logo(30.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets the title take all remaining width, which pushes the optional action
        // icon to the far right.
        Text(brand, Modifier.weight(1f), color = C.text,
            fontSize = 22.sp, fontWeight = FontWeight.Bold)
        if (right != null) {
            // The 40 dp circular box gives the 24 dp icon a larger touch target, and the clip
            // keeps the click ripple round.
            Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onRight), contentAlignment = Alignment.Center) {
                Icon(right, null, Modifier.size(24.dp), tint = C.soft)
            }
        }
    }
}

/**
 * Stores decoded bitmaps per lowercase code. Kotlin's getOrPut treats a stored null as absent, so
 * codes whose asset failed to load are tried again the next time remember recomputes.
 */
private val flagCache = HashMap<String, ImageBitmap?>()

/** Pravi glatki flag (PNG iz assets/flags); bez PNG-a emoji. */
@Composable
fun Flag(cc: String, size: Dp = 44.dp) {
    val ctx = LocalContext.current
    // The lookup reruns only when cc changes. Any code that is not exactly two ASCII letters skips
    // the asset read and goes straight to the emoji branch.
    val bmp = remember(cc) {
        val key = cc.lowercase()
        if (key.length == 2 && key.all { it in 'a'..'z' })
            flagCache.getOrPut(key) {
                runCatching {
                    // A missing asset throws and is turned into null by runCatching. A stream that
                    // cannot be decoded makes decodeStream return null.
                    ctx.assets.open("flags/$key.png").use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
                }.getOrNull()
            }
        else null
    }
    if (bmp != null) {
        androidx.compose.foundation.Image(
            bitmap = bmp, contentDescription = cc,
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .border(1.dp, Color.White.copy(alpha = 0.14f), CircleShape),
            contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
    } else {
        // Falls back to a globe when flagOf gives a blank string. The glyph is sized at 0.58 of
        // the circle, so the default 44 dp gives about 25.5 sp.
        val emoji = flagOf(cc.uppercase()).ifBlank { "🌐" }
        Box(
            Modifier.size(size).clip(CircleShape).background(C.card2)
                .border(1.dp, C.line2, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(emoji, fontSize = (size.value * 0.58f).sp) }
    }
}

@Composable
fun Card(modifier: Modifier = Modifier, selected: Boolean = false, onClick: (() -> Unit)? = null, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    // The unselected state still uses a two-stop brush of one colour, so background always takes a
    // Brush whether or not the card is selected.
    val bg = if (selected) Brush.linearGradient(listOf(C.red.copy(alpha = 0.16f), C.card))
             else Brush.linearGradient(listOf(C.card, C.card))
    val m = modifier.clip(shape).background(bg)
        .border(1.dp, if (selected) C.red.copy(alpha = 0.55f) else C.line, shape)
    // clickable is added after clip, so the ripple stays inside the rounded shape. Cards without
    // onClick get no click handling at all.
    Box(if (onClick != null) m.clickable(onClick = onClick) else m, propagateMinConstraints = false) {
        content()
    }
}

@Composable
fun PingDot(ms: Int?) {
    // null means not yet measured, and a negative value marks no response. Otherwise, under 120 is
    // green, 120 to 249 amber, and 250 or more red, so 180 shows an amber dot labelled "180 ms".
    val c = when {
        ms == null -> C.muted
        ms < 0 -> C.red
        ms < 120 -> C.green
        ms < 250 -> C.amber
        else -> C.red
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(6.dp))
        Text(when { ms == null -> "…"; ms < 0 -> t("offline", "ne odgovara"); else -> "$ms ms" },
            color = C.soft, fontSize = 13.sp)
    }
}

val Small = TextStyle(color = C.muted, fontSize = 13.sp)

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        color = C.text, fontSize = 30.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun BigButton(text: String, icon: ImageVector?, primary: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    val bg = if (primary) Brush.verticalGradient(listOf(C.red, C.redDark))
             else Brush.verticalGradient(listOf(C.card, C.card))
    Row(
        Modifier.fillMaxWidth().height(56.dp).clip(shape).background(bg)
            .border(1.dp, if (primary) C.redHi.copy(alpha = 0.6f) else C.line2, shape)
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and its 10 dp gap are added only when icon is non-null, so a text-only button
        // stays centred without extra space.
        if (icon != null) { Icon(icon, null, Modifier.size(22.dp), tint = Color.White); Spacer(Modifier.width(10.dp)) }
        Text(text, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
