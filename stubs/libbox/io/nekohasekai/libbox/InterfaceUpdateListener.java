// Stand-in for libbox (the sing-box engine), which no registry serves here: only what the app calls.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    /** The default network's interface changed; an empty name means none. */
    void updateDefaultInterface(String name, int index);
}
