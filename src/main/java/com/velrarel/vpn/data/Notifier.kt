/*
 * Posts a VPN-drop notice and a plan-expiry reminder, each gated by Store flags and worded in
 * Bosnian or English per Store.bosnian(). Both pass their text and a fixed id to show, which
 * checks permission, ensures the channel exists and posts a notification that opens MainActivity;
 * reusing an id replaces the earlier notice of that kind.
 */
package com.velrarel.vpn.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.velrarel.vpn.R
import com.velrarel.vpn.ui.MainActivity

object Notifier {
    private const val CHANNEL = "alerts"

    /**
     * Below API 33 posting needs no runtime permission; from 33 on, POST_NOTIFICATIONS must be
     * granted or show silently returns.
     */
    private fun allowed(ctx: Context) =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun show(ctx: Context, id: Int, title: String, text: String) {
        if (!allowed(ctx)) return
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Channels exist only from API 26; creating it on every post is allowed and keeps the
        // channel name in the current language.
        if (Build.VERSION.SDK_INT >= 26) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, if (Store.bosnian()) "Upozorenja" else "Alerts",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
        }
        // The notification id doubles as the request code, so each kind of notice keeps its own
        // PendingIntent.
        val open = PendingIntent.getActivity(
            ctx, id, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        mgr.notify(
            id,
            NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }

    /** Shown when the VPN connection drops. */
    fun dropped(ctx: Context, reason: String?) {
        if (!Store.notifyDrop || !Store.featNotify) return
        val bs = Store.bosnian()
        val title = if (bs) "VPN veza je prekinuta" else "VPN disconnected"
        val body = (if (bs) "Tvoja veza više nije zaštićena. Otvori aplikaciju da se ponovo spojiš."
        else "Your connection is no longer protected. Open the app to reconnect.") +
            (if (reason == null) "" else "\n" + reason)
        show(ctx, 2, title, body)
    }

    /** Shown (at most once a day) when the plan is close to expiry. */
    fun expiry(ctx: Context, acc: Account) {
        if (!Store.notifyExpiry || !acc.features.notify || acc.expiresAt <= 0) return
        val left = acc.expiresAt - System.currentTimeMillis()
        if (left <= 0 || left > 3 * 86_400_000L) return
        // Whole days since the epoch; saved before posting, so the reminder is skipped for the
        // rest of that day even if show returns early.
        val day = System.currentTimeMillis() / 86_400_000L
        if (Store.expiryNotifiedDay == day) return
        Store.expiryNotifiedDay = day
        // Rounds up: 30 hours left gives 1 + 1 = 2 days, and exactly 48 hours gives 3.
        val days = (left / 86_400_000L).toInt() + 1
        val bs = Store.bosnian()
        val title = if (bs) "Pretplata uskoro ističe" else "Subscription expiring soon"
        val body = if (bs) "Tvoj VPN ističe za $days ${if (days == 1) "dan" else "dana"}. " +
            "Javi se prodavcu da produžiš."
        else "Your VPN expires in $days day(s). Contact your seller to renew."
        show(ctx, 3, title, body)
    }
}
