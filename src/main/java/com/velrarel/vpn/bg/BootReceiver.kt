package com.velrarel.vpn.bg

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import com.velrarel.vpn.data.Connector
import com.velrarel.vpn.data.Store

/** Connects the tunnel after reboot when the user has boot connect on and consent is already granted. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!Store.bootConnect) return
        if (Store.link.isBlank()) return
        val account = Connector.account() ?: return
        if (!account.features.boot) return
        // A non-null intent means consent still needs an activity, which a boot broadcast cannot
        // show.
        if (VpnService.prepare(context) != null) return   // consent not granted
        // Never start the service without a written config.
        if (!Connector.writeConfig(context)) return
        BoxService.start(context)
    }
}
