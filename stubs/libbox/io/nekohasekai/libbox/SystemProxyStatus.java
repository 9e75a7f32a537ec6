// Stand-in for libbox (the sing-box engine), which no registry serves here: only what the app calls.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
}
