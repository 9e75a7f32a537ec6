package com.velrarel.vpn.data

import android.content.Context
import com.velrarel.vpn.bg.BoxService

/** Логика выбора сервера и сборки конфига. */
object Connector {
    fun account(): Account? =
        Store.accountJson.takeIf { it.isNotBlank() }?.let { runCatching { Account.parse(it) }.getOrNull() }

    /**
     * Stored selection, then the first non-chain server, then any; null only for an empty list.
     */
    fun serverFor(acc: Account): Server? =
        acc.servers.firstOrNull { it.id == Store.selectedServer }
            ?: acc.servers.firstOrNull { !it.isChain } ?: acc.servers.firstOrNull()

    /** Сборка и запись конфига для выбранного (или переданного) сервера.
     *  Пишет имя сервера в кэш.
     *  @return true, если конфиг успешно записан. */
    fun writeConfig(ctx: Context, server: Server? = null): Boolean {
        val acc = account() ?: return false
        if (!acc.canConnect) return false
        val s = server ?: serverFor(acc) ?: return false
        BoxService.configFile(ctx).writeText(
            ConfigBuilder.build(s, Store.protocol, SecurityOptions.from(acc)))
        // Set only after the write returns, so a throwing write leaves the cached name as it was.
        Store.selectedNameCache = if (s.isChain) s.name else "${s.flag} ${s.city}"
        return true
    }
}
