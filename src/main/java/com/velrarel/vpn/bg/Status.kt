package com.velrarel.vpn.bg

/** Where the tunnel is in its start/stop cycle. */
enum class Status { Stopped, Starting, Started, Stopping }
