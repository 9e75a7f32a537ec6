@file:JvmName("AccountKt")

package com.velrarel.vpn.data

import org.json.JSONArray

fun flagOf(country: String): String {
    if (country.length != 2 || country.any { it !in 'A'..'Z' }) return "🌐"
    // A maps to U+1F1E6, so "DE" yields U+1F1E9 U+1F1EA, which renders as one flag.
    val a = Character.toChars(0x1F1E6 + (country[0] - 'A')).concatToString()
    val b = Character.toChars(0x1F1E6 + (country[1] - 'A')).concatToString()
    return a + b
}

fun JSONArray?.strings(): List<String> {
    if (this == null) return emptyList()
    return (0 until length()).map { optString(it) }.filter { it.isNotBlank() }
}
