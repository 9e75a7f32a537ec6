/*
 * Android ConnectivityManager.NetworkCallback whose availability, loss and link-property callbacks
 * are each passed to a native method handled by the managed nested DefaultNetworkCallback peer. It
 * can take the owning AndroidLibboxPlatformInterface at construction, tying network events to that
 * platform object.
 */
package welnoza;

public class AndroidLibboxPlatformInterface_DefaultNetworkCallback
	extends android.net.ConnectivityManager.NetworkCallback
	implements
		mono.android.IGCUserPeer
{

	public AndroidLibboxPlatformInterface_DefaultNetworkCallback ()
	{
		super ();
		if (getClass () == AndroidLibboxPlatformInterface_DefaultNetworkCallback.class) {
			mono.android.TypeManager.Activate ("VpnPilot.Platform.Android.AndroidLibboxPlatformInterface+DefaultNetworkCallback, VpnPilot.Platform.Android", "", this, new java.lang.Object[] {  });
		}
	}


	/**
	 * The second Activate string declares the managed type of p0, letting the runtime choose the
	 * one-argument managed constructor; subclasses skip this activation.
	 */
	public AndroidLibboxPlatformInterface_DefaultNetworkCallback (AndroidLibboxPlatformInterface p0)
	{
		super ();
		if (getClass () == AndroidLibboxPlatformInterface_DefaultNetworkCallback.class) {
			mono.android.TypeManager.Activate ("VpnPilot.Platform.Android.AndroidLibboxPlatformInterface+DefaultNetworkCallback, VpnPilot.Platform.Android", "VpnPilot.Platform.Android.AndroidLibboxPlatformInterface, VpnPilot.Platform.Android", this, new java.lang.Object[] { p0 });
		}
	}


	public void onAvailable (android.net.Network p0)
	{
		n_onAvailable (p0);
	}

	private native void n_onAvailable (android.net.Network p0);


	public void onLost (android.net.Network p0)
	{
		n_onLost (p0);
	}

	private native void n_onLost (android.net.Network p0);


	/**
	 * Network and LinkProperties arrive from ConnectivityManager and are forwarded as is; no
	 * filtering by network happens in Java.
	 */
	public void onLinkPropertiesChanged (android.net.Network p0, android.net.LinkProperties p1)
	{
		n_onLinkPropertiesChanged (p0, p1);
	}

	private native void n_onLinkPropertiesChanged (android.net.Network p0, android.net.LinkProperties p1);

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
