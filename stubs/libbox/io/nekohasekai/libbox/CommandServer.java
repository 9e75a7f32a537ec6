// Stand-in for libbox (the sing-box engine), which no registry serves here: only what the app calls.
// It reads the config the app wrote, opens the tun through the platform, follows the default
// network and writes its log to the config's log.output; it carries no traffic.
package io.nekohasekai.libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private boolean started;
    private String logPath = "";
    private boolean timestamps;
    private InterfaceUpdateListener monitor;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        if (started) throw new IllegalStateException("command server already started");
        started = true;
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server not started");
        JSONObject root = new JSONObject(config);
        if (monitor != null) closeService();
        JSONObject log = root.optJSONObject("log");
        logPath = log == null ? "" : log.optString("output");
        timestamps = log != null && log.optBoolean("timestamp");

        JSONObject tun = byKey(root.optJSONArray("inbounds"), "type", "tun");
        if (tun == null) throw new Exception("inbound: no tun inbound");
        String finalTag = root.getJSONObject("route").optString("final");
        JSONObject out = byKey(root.optJSONArray("outbounds"), "tag", finalTag);
        if (out == null) throw new Exception("route: final outbound " + finalTag + " not found");

        TunOptions t = new TunOptions();
        t.name = tun.optString("tag", "tun");
        t.mtu = tun.optInt("mtu", 9000);
        JSONArray addresses = tun.optJSONArray("address");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String a = addresses.getString(i);
            boolean v6 = a.contains(":");
            t.addresses.add(a);
            if (tun.optBoolean("auto_route")) t.routes.add(v6 ? "::/0" : "0.0.0.0/0");
            if (!v6) t.dnsServers.add(peer(a));
        }
        JSONArray exclude = tun.optJSONArray("exclude_package");
        for (int i = 0; exclude != null && i < exclude.length(); i++) t.excludePackages.add(exclude.getString(i));

        int fd = platform.openTun(t);
        log("inbound/tun[" + t.name + "]: started at fd " + fd + ", mtu " + t.mtu + ", " + t.addresses);
        monitor = (name, index) -> log("network: default interface " + (name.isEmpty() ? "none" : name + " (" + index + ")"));
        platform.startDefaultInterfaceMonitor(monitor);
        log("outbound/" + out.optString("type") + "[" + finalTag + "]: " + out.optString("server") + ":" + out.optInt("server_port"));
        log("sing-box started");
    }

    public void closeService() throws Exception {
        if (monitor == null) return;
        platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        log("sing-box closed");
    }

    public void close() {
        started = false;
    }

    private static JSONObject byKey(JSONArray a, String key, String value) {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value.equals(o.optString(key))) return o;
        }
        return null;
    }

    /** The tun's peer address, where DNS is answered: 172.19.0.1/30 gives 172.19.0.2. */
    private static String peer(String cidr) throws IOException {
        byte[] b = InetAddress.getByName(cidr.split("/")[0]).getAddress();
        b[b.length - 1]++;
        return InetAddress.getByAddress(b).getHostAddress();
    }

    private void log(String message) {
        String line = "INFO " + (timestamps ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " : "") + message + "\n";
        if (logPath.isEmpty()) {
            handler.writeDebugMessage(line.trim());
            return;
        }
        try {
            Files.write(Paths.get(logPath), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            handler.writeDebugMessage(line.trim());
        }
    }
}
