package com.velrarel.vpn.ui

// Default content type for list items: none.
val NullContentType: (AppInfo) -> Nothing? = { null }
