// Stand-in for the tun device, which the Robolectric host does not have: a shadow of
// VpnService.Builder that keeps what it was given and whose establish() returns one end of a pipe.
// Registered in src/test/resources/robolectric.properties.
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The builder that last established a tun. */
    public static ShadowTunBuilder last;
    /** establish() waits for it, as a device that is slow to come up would. */
    public static CompletableFuture<?> hold = CompletableFuture.completedFuture(null);

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> disallowed = new ArrayList<>();
    /** The device's other end. */
    public ParcelFileDescriptor peer;

    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        addresses.add(address.getHostAddress() + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        routes.add(address.getHostAddress() + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        hold.join();
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        last = this;
        return pipe[0];
    }
}
