// Stand-in for libbox (the sing-box engine), which no registry serves here: only what the app calls.
package io.nekohasekai.libbox;

/** What the engine asks of the app that hosts it. */
public interface CommandServerHandler {
    void serviceReload() throws Exception;

    void serviceStop() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;

    void writeDebugMessage(String message);
}
