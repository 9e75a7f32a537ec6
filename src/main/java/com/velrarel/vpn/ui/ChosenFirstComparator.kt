package com.velrarel.vpn.ui

import androidx.compose.runtime.MutableState
import kotlin.comparisons.compareValues

// Orders apps that are already chosen ahead of the rest.
class ChosenFirstComparator(private val chosen: MutableState<Set<String>>) : Comparator<AppInfo> {
    /**
     * Arguments are swapped because false sorts before true, so chosen apps come first.
     */
    override fun compare(a: AppInfo, b: AppInfo): Int =
        compareValues(b.pkg in chosen.value, a.pkg in chosen.value)
}
