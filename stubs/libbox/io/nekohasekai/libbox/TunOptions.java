// Stand-in for libbox (the sing-box engine), which no registry serves here: only what the app calls.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

/** The tun inbound of the config, as the platform needs it to open the device. */
public final class TunOptions {
    public String name;
    public int mtu;
    /** Each "address/prefix". */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> excludePackages = new ArrayList<>();
}
