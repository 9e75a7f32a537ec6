/*
 * Implements the libbox PlatformInterface on Android by forwarding every interface method, with
 * arguments and return value unchanged, to a matching private native method of the managed
 * AndroidLibboxPlatformInterface peer. libbox drives it: it asks for a TUN descriptor through
 * openTun, queries interfaces, Wi-Fi state and connection owners, and registers listeners through
 * the start and close monitor pairs. Java keeps no record of these calls and checks no pairing or
 * order between them, so whatever state links them lives in the peer. The instance also keeps a
 * reference list for the runtime's collector.
 */
package welnoza;

public class AndroidLibboxPlatformInterface
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		io.nekohasekai.libbox.PlatformInterface
{

	public AndroidLibboxPlatformInterface ()
	{
		super ();
		// The exact-class check keeps subclasses from activating this peer; the empty signature
		// string selects the managed constructor that takes no parameters.
		if (getClass () == AndroidLibboxPlatformInterface.class) {
			mono.android.TypeManager.Activate ("VpnPilot.Platform.Android.AndroidLibboxPlatformInterface, VpnPilot.Platform.Android", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * Hands the owning AndroidVpnService to the managed constructor; the second Activate string
	 * names that parameter's managed type so the runtime can pick the one-argument overload, and
	 * again only a direct instance triggers activation.
	 */
	public AndroidLibboxPlatformInterface (com.velrarel.vpn.AndroidVpnService p0)
	{
		super ();
		if (getClass () == AndroidLibboxPlatformInterface.class) {
			mono.android.TypeManager.Activate ("VpnPilot.Platform.Android.AndroidLibboxPlatformInterface, VpnPilot.Platform.Android", "VpnPilot.Platform.Android.AndroidVpnService, VpnPilot.Platform.Android", this, new java.lang.Object[] { p0 });
		}
	}


	/**
	 * The native result is returned as is; NetworkInterfaceIterator in this package is one Java
	 * type that implements the returned interface.
	 */
	public io.nekohasekai.libbox.NetworkInterfaceIterator getInterfaces ()
	{
		return n_getInterfaces ();
	}

	private native io.nekohasekai.libbox.NetworkInterfaceIterator n_getInterfaces ();


	public void autoDetectInterfaceControl (int p0)
	{
		n_autoDetectInterfaceControl (p0);
	}

	private native void n_autoDetectInterfaceControl (int p0);


	/**
	 * Start and close for the default-interface and neighbor monitors each take only the listener
	 * object and are forwarded independently, so Java tracks neither which listeners are active
	 * nor whether a close matches an earlier start.
	 */
	public void closeDefaultInterfaceMonitor (io.nekohasekai.libbox.InterfaceUpdateListener p0)
	{
		n_closeDefaultInterfaceMonitor (p0);
	}

	private native void n_closeDefaultInterfaceMonitor (io.nekohasekai.libbox.InterfaceUpdateListener p0);


	public io.nekohasekai.libbox.BridgeSession createBridge (io.nekohasekai.libbox.BridgeOptions p0)
	{
		return n_createBridge (p0);
	}

	private native io.nekohasekai.libbox.BridgeSession n_createBridge (io.nekohasekai.libbox.BridgeOptions p0);


	/**
	 * All five arguments reach native code as given; neither string is checked for null here, and
	 * a null or empty owner result is passed back to libbox unchanged.
	 */
	public io.nekohasekai.libbox.ConnectionOwner findConnectionOwner (int p0, java.lang.String p1, int p2, java.lang.String p3, int p4)
	{
		return n_findConnectionOwner (p0, p1, p2, p3, p4);
	}

	private native io.nekohasekai.libbox.ConnectionOwner n_findConnectionOwner (int p0, java.lang.String p1, int p2, java.lang.String p3, int p4);


	public boolean includeAllNetworks ()
	{
		return n_includeAllNetworks ();
	}

	private native boolean n_includeAllNetworks ();


	public io.nekohasekai.libbox.LocalDNSTransport localDNSTransport ()
	{
		return n_localDNSTransport ();
	}

	private native io.nekohasekai.libbox.LocalDNSTransport n_localDNSTransport ();


	public java.lang.String lookupSFTPServer ()
	{
		return n_lookupSFTPServer ();
	}

	private native java.lang.String n_lookupSFTPServer ();


	public io.nekohasekai.libbox.PlatformUser lookupUser (java.lang.String p0)
	{
		return n_lookupUser (p0);
	}

	private native io.nekohasekai.libbox.PlatformUser n_lookupUser (java.lang.String p0);


	/**
	 * All six arguments, including the StringIterator, reach native code unchanged;
	 * StringArrayIterator in this package is one Java type that implements that iterator
	 * interface.
	 */
	public io.nekohasekai.libbox.ShellSession openShellSession (io.nekohasekai.libbox.PlatformUser p0, java.lang.String p1, io.nekohasekai.libbox.StringIterator p2, java.lang.String p3, int p4, int p5)
	{
		return n_openShellSession (p0, p1, p2, p3, p4, p5);
	}

	private native io.nekohasekai.libbox.ShellSession n_openShellSession (io.nekohasekai.libbox.PlatformUser p0, java.lang.String p1, io.nekohasekai.libbox.StringIterator p2, java.lang.String p3, int p4, int p5);


	/**
	 * The int returned is whatever the native side produces; Java does no validation or range
	 * check on it before libbox receives it.
	 */
	public int openTun (io.nekohasekai.libbox.TunOptions p0)
	{
		return n_openTun (p0);
	}

	private native int n_openTun (io.nekohasekai.libbox.TunOptions p0);


	public java.lang.String readSystemSSHHostKey ()
	{
		return n_readSystemSSHHostKey ();
	}

	private native java.lang.String n_readSystemSSHHostKey ();


	public io.nekohasekai.libbox.WIFIState readWIFIState ()
	{
		return n_readWIFIState ();
	}

	private native io.nekohasekai.libbox.WIFIState n_readWIFIState ();


	public void registerMyInterface (java.lang.String p0)
	{
		n_registerMyInterface (p0);
	}

	private native void n_registerMyInterface (java.lang.String p0);


	public void startDefaultInterfaceMonitor (io.nekohasekai.libbox.InterfaceUpdateListener p0)
	{
		n_startDefaultInterfaceMonitor (p0);
	}

	private native void n_startDefaultInterfaceMonitor (io.nekohasekai.libbox.InterfaceUpdateListener p0);


	public void startNeighborMonitor (io.nekohasekai.libbox.NeighborUpdateListener p0)
	{
		n_startNeighborMonitor (p0);
	}

	private native void n_startNeighborMonitor (io.nekohasekai.libbox.NeighborUpdateListener p0);


	public java.lang.String tailscaleHostname ()
	{
		return n_tailscaleHostname ();
	}

	private native java.lang.String n_tailscaleHostname ();


	public boolean usePlatformAutoDetectInterfaceControl ()
	{
		return n_usePlatformAutoDetectInterfaceControl ();
	}

	private native boolean n_usePlatformAutoDetectInterfaceControl ();


	public boolean underNetworkExtension ()
	{
		return n_underNetworkExtension ();
	}

	private native boolean n_underNetworkExtension ();


	public boolean useProcFS ()
	{
		return n_useProcFS ();
	}

	private native boolean n_useProcFS ();


	public boolean usePlatformBridge ()
	{
		return n_usePlatformBridge ();
	}

	private native boolean n_usePlatformBridge ();


	public void closeNeighborMonitor (io.nekohasekai.libbox.NeighborUpdateListener p0)
	{
		n_closeNeighborMonitor (p0);
	}

	private native void n_closeNeighborMonitor (io.nekohasekai.libbox.NeighborUpdateListener p0);


	public void cancelNotification (java.lang.String p0, int p1)
	{
		n_cancelNotification (p0, p1);
	}

	private native void n_cancelNotification (java.lang.String p0, int p1);


	public void checkPlatformShell ()
	{
		n_checkPlatformShell ();
	}

	private native void n_checkPlatformShell ();


	public void clearDNSCache ()
	{
		n_clearDNSCache ();
	}

	private native void n_clearDNSCache ();


	public void sendNotification (io.nekohasekai.libbox.Notification p0)
	{
		n_sendNotification (p0);
	}

	private native void n_sendNotification (io.nekohasekai.libbox.Notification p0);


	public boolean usePlatformShell ()
	{
		return n_usePlatformShell ();
	}

	private native boolean n_usePlatformShell ();

	/**
	 * Created on first add; keeps runtime-added objects reachable from this instance until
	 * monodroidClearReferences empties it.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
