/*
 * Holds one history entry: a Long timestamp paired with its text.
 */
package com.velrarel.vpn.data

data class HistoryItem(val ts: Long, val text: String)
