package com.velrarel.vpn.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.graphics.asImageBitmap

// Apps the user can pick for split tunneling: every launcher entry except this
// app, one per package, each with a 96x96 icon (null if drawing it fails),
// sorted by label.
suspend fun loadLaunchableApps(ctx: Context): List<AppInfo> {
    val pm = ctx.packageManager
    val q = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // API 33 added the ResolveInfoFlags overload; older releases need the int-flags call in
    // legacyQuery.
    val info = if (Build.VERSION.SDK_INT >= 33)
        pm.queryIntentActivities(q, PackageManager.ResolveInfoFlags.of(0))
    else legacyQuery(pm, q)
    // One package can expose several launcher activities, so keep only one entry per package.
    return info.map { it.activityInfo.applicationInfo }
        .distinctBy { it.packageName }
        .filter { it.packageName != ctx.packageName }
        .map { aInfo ->
            val icon = run {
                // Any failure while loading or drawing the icon leaves it null rather than
                // dropping the app.
                runCatching {
                    val d = pm.getApplicationIcon(aInfo)
                    val s = 96
                    val bmp = android.graphics.Bitmap.createBitmap(
                        s, s, android.graphics.Bitmap.Config.ARGB_8888
                    )
                    // Without bounds the drawable draws into an empty rectangle, so the bitmap
                    // would stay blank.
                    d.setBounds(0, 0, s, s)
                    d.draw(android.graphics.Canvas(bmp))
                    bmp.asImageBitmap()
                }.getOrNull()
            }
            AppInfo(aInfo.packageName, pm.getApplicationLabel(aInfo).toString(), icon)
        }
        .sortedBy { it.label.lowercase() }
}
