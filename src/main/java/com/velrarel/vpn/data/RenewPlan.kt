package com.velrarel.vpn.data

/** A renewal option. */
data class RenewPlan(val id: Int, val name: String, val days: Int, val price: Double)
