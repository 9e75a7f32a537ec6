package com.velrarel.vpn.data

/**
 * Resolved per-account security options: the effective on/off state of each
 * control after combining feature gates with the user's saved choices.
 */
data class SecurityOptions(
    val dnsProtect: Boolean = true,
    val ipLeak: Boolean = true,
    val webrtc: Boolean = true,
    val exclude: Set<String> = emptySet(),
) {
    companion object {
        /**
         * Build the effective options. When a control's feature is on, the
         * user's saved choice applies, falling back to the feature's default.
         * When the feature is off, DNS protection stays on and the leak guards
         * stay off. A null account uses default features.
         */
        fun from(acc: Account?): SecurityOptions {
            // With a null account every guard follows the Features() defaults.
            val f = acc?.features ?: Features()
            // A null saved choice means the user never chose, so the feature default applies.
            val dns = if (f.dns) Store.dnsProtect ?: f.dnsDefault else true
            val ip = if (f.ipleak) Store.ipLeak ?: f.ipleakDefault else false
            val rtc = if (f.webrtc) Store.webrtc ?: f.webrtcDefault else false
            // Apps are excluded only when both the split feature and the user's switch are on.
            val excl = if (f.split && Store.splitOn) Store.splitApps else emptySet()
            return SecurityOptions(dns, ip, rtc, excl)
        }
    }
}
