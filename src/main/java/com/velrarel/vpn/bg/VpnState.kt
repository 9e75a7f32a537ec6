package com.velrarel.vpn.bg

import kotlinx.coroutines.flow.MutableStateFlow

/** Глобальное состояние туннеля. */
object VpnState {
    /**
     * Starts as Stopped; as a StateFlow it keeps only the latest value and ignores an equal
     * reassignment.
     */
    val status = MutableStateFlow(Status.Stopped)

    /** Последняя ошибка или null. */
    val error = MutableStateFlow<String?>(null)

    /** Android «Always-on VPN» включён. */
    val alwaysOn = MutableStateFlow(false)

    /** «Блокировать без VPN» (kill switch, lockdown) включён. */
    val lockdown = MutableStateFlow(false)

    /** Выключение по нажатию пользователя (не падению). */
    @Volatile var userStopped = false

    /** Момент подъёма туннеля. */
    @Volatile var connectedAt: Long = 0
}
