package com.velrarel.vpn.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.ui.graphics.vector.ImageVector

/** The app's own icon set for the Account settings rows. */
object VIcons {
    val Shield: ImageVector get() = Icons.Outlined.Shield
    val Speed: ImageVector get() = Icons.Outlined.Speed
    val Settings: ImageVector get() = Icons.Outlined.Settings
}
