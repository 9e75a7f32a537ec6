package com.velrarel.vpn.bg

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import com.velrarel.vpn.App
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/** Follows the default network and hands its interface to the listener the engine registered. */
object DefaultNetworkMonitor {
    private var network: Network? = null
    private var listener: InterfaceUpdateListener? = null

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) { network = n; update() }
        override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) { if (n == network) update() }
        override fun onLost(n: Network) { if (n == network) { network = null; update() } }
    }

    fun start() {
        App.connectivity.registerDefaultNetworkCallback(callback)
    }

    fun stop() {
        network = null
        App.connectivity.unregisterNetworkCallback(callback)
    }

    /** Set by the engine through the platform interface; null when it closes the monitor. */
    fun setListener(l: InterfaceUpdateListener?) {
        listener = l
        update()
    }

    private fun update() {
        val name = network?.let { App.connectivity.getLinkProperties(it)?.interfaceName } ?: ""
        val index = runCatching { NetworkInterface.getByName(name)?.index }.getOrNull() ?: -1
        listener?.updateDefaultInterface(name, index)
    }
}
