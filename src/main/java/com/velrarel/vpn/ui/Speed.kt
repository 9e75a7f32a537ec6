/*
 * Pairs down and up counts as Longs, both defaulting to zero.
 */
package com.velrarel.vpn.ui

data class Speed(val down: Long = 0, val up: Long = 0)
