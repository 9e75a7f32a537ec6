/*
 * Describes an available update: build, version, download URL, size, notes.
 */
package com.velrarel.vpn.data

data class UpdateInfo(val build: Int, val version: String, val url: String, val size: Long, val notes: String)
