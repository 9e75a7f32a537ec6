package com.velrarel.vpn.bg

import android.content.Intent
import android.net.VpnService
import android.os.Build
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import java.net.InetAddress

/** The Android VPN service that hosts [BoxService] and opens the tun for the engine. */
class VPNService : VpnService(), PlatformInterface {
    private val box = BoxService(this, this)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= 29) {
            VpnState.alwaysOn.value = isAlwaysOn
            VpnState.lockdown.value = isLockdownEnabled
        }
        return box.onStartCommand()
    }

    override fun onRevoke() = box.onRevoke()

    override fun onDestroy() {
        super.onDestroy()
        box.onDestroy()
    }

    override fun openTun(options: TunOptions): Int {
        val builder = Builder().setSession(options.name).setMtu(options.mtu)
        // The InetAddress overloads: the String ones need more of the platform than they save.
        fun prefix(cidr: String) = cidr.split("/").let { InetAddress.getByName(it[0]) to it[1].toInt() }
        options.addresses.map(::prefix).forEach { (a, p) -> builder.addAddress(a, p) }
        options.routes.map(::prefix).forEach { (a, p) -> builder.addRoute(a, p) }
        options.dnsServers.forEach { builder.addDnsServer(InetAddress.getByName(it)) }
        options.excludePackages.forEach { builder.addDisallowedApplication(it) }
        val pfd = builder.establish() ?: error("VPN permission missing or revoked")
        box.fileDescriptor = pfd
        return pfd.fd
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) =
        DefaultNetworkMonitor.setListener(listener)

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) =
        DefaultNetworkMonitor.setListener(null)
}
