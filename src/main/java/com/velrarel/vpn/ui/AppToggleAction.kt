package com.velrarel.vpn.ui

import androidx.compose.runtime.MutableState

// Adds or removes one app from the split-tunnel selection and saves it.
class AppToggleAction(
    private val on: Boolean,
    private val a: AppInfo,
    private val vm: MainViewModel,
    private val chosen: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // `on` means the app is already chosen, so toggling removes it. Assigning a new set lets
        // observers see the change.
        chosen.value = if (on) chosen.value - a.pkg else chosen.value + a.pkg
        vm.setSplitApps(chosen.value)
    }
}
