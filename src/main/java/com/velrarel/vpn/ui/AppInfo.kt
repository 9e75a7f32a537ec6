/*
 * Holds a pkg string, a label and a nullable ImageBitmap icon for one entry.
 */
package com.velrarel.vpn.ui

import androidx.compose.ui.graphics.ImageBitmap

data class AppInfo(val pkg: String, val label: String, val icon: ImageBitmap?)
