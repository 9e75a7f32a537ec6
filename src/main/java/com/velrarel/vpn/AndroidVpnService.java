/*
 * Exposes an Android VpnService that also acts as a libbox CommandServerHandler, passing each
 * system lifecycle callback and each handler call straight to a private native counterpart of the
 * managed AndroidVpnService peer named in the constructor. Nothing sits in Java between caller and
 * native code apart from the reference list kept for the runtime's collector, so any order or
 * state between calls is handled by that peer.
 */
package com.velrarel.vpn;

public class AndroidVpnService
	extends android.net.VpnService
	implements
		mono.android.IGCUserPeer,
		io.nekohasekai.libbox.CommandServerHandler
{

	public AndroidVpnService ()
	{
		super ();
		// The check is false for subclasses, so only a direct instance activates this managed
		// peer, with an empty signature and no arguments; a subclass activates its own peer.
		if (getClass () == AndroidVpnService.class) {
			mono.android.TypeManager.Activate ("VpnPilot.Platform.Android.AndroidVpnService, VpnPilot.Platform.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public android.os.IBinder onBind (android.content.Intent p0)
	{
		return n_onBind (p0);
	}

	private native android.os.IBinder n_onBind (android.content.Intent p0);


	public int onStartCommand (android.content.Intent p0, int p1, int p2)
	{
		return n_onStartCommand (p0, p1, p2);
	}

	private native int n_onStartCommand (android.content.Intent p0, int p1, int p2);


	public void onRevoke ()
	{
		n_onRevoke ();
	}

	private native void n_onRevoke ();


	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	public io.nekohasekai.libbox.SystemProxyStatus getSystemProxyStatus ()
	{
		return n_getSystemProxyStatus ();
	}

	private native io.nekohasekai.libbox.SystemProxyStatus n_getSystemProxyStatus ();


	public int connectSSHAgent ()
	{
		return n_connectSSHAgent ();
	}

	private native int n_connectSSHAgent ();


	public void serviceReload ()
	{
		n_serviceReload ();
	}

	private native void n_serviceReload ();


	public void serviceStop ()
	{
		n_serviceStop ();
	}

	private native void n_serviceStop ();


	public void setSystemProxyEnabled (boolean p0)
	{
		n_setSystemProxyEnabled (p0);
	}

	private native void n_setSystemProxyEnabled (boolean p0);


	public void triggerNativeCrash ()
	{
		n_triggerNativeCrash ();
	}

	private native void n_triggerNativeCrash ();


	public void writeDebugMessage (java.lang.String p0)
	{
		n_writeDebugMessage (p0);
	}

	private native void n_writeDebugMessage (java.lang.String p0);

	/**
	 * Created on first add; it holds objects the runtime wants kept reachable from this instance
	 * until monodroidClearReferences empties it, and a clear on a list never created does nothing.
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
