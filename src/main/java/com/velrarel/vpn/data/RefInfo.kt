/*
 * Immutable value holding a string code and three integer counts.
 */
package com.velrarel.vpn.data

data class RefInfo(val code: String, val days: Int, val invited: Int, val rewarded: Int)
