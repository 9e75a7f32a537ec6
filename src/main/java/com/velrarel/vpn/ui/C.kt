/*
 * Supplies the UI's fixed colors plus getters that are recomputed on every read, so changes to
 * settings show without rebuilding the object.
 */
package com.velrarel.vpn.ui

import androidx.compose.ui.graphics.Color
import com.velrarel.vpn.data.Store

/**
 * Paleta teme; pozadina i akcentne boje čitaju se živo iz Store.
 */
object C {
    /**
     * Pure black when amoled is on, otherwise a near-black.
     */
    val bg: Color get() = if (Store.amoled) Color.Black else Color(0xFF0B0B0F)
    val card = Color(0xFF15151B)
    val card2 = Color(0xFF1B1B22)
    val line = Color(0xFF2A1A1E)
    val line2 = Color(0xFF34343F)
    val text = Color(0xFFF4F4F6)
    val soft = Color(0xFFC7C7D1)
    val muted = Color(0xFF9A9AA8)
    val green = Color(0xFF3DDC84)
    val amber = Color(0xFFF5A524)
    /**
     * Unknown accent keys fall back to the crvena entry, and getValue throws if that entry is
     * missing.
     */
    private val acc: Triple<Color, Color, Color> get() = ACCENTS[Store.accent] ?: ACCENTS.getValue("crvena")
    val red: Color get() = acc.first
    val redDark: Color get() = acc.second
    val redHi: Color get() = acc.third
}
