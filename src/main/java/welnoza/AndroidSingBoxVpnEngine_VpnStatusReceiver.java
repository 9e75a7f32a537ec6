/*
 * BroadcastReceiver whose onReceive hands the Context and Intent to a native method of the managed
 * nested VpnStatusReceiver peer; Java does no intent filtering of its own.
 */
package welnoza;

public class AndroidSingBoxVpnEngine_VpnStatusReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{

	public AndroidSingBoxVpnEngine_VpnStatusReceiver ()
	{
		super ();
		if (getClass () == AndroidSingBoxVpnEngine_VpnStatusReceiver.class) {
			mono.android.TypeManager.Activate ("VpnPilot.Platform.Android.AndroidSingBoxVpnEngine+VpnStatusReceiver, VpnPilot.Platform.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		n_onReceive (p0, p1);
	}

	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);

	/**
	 * Keeps runtime-added references alive until cleared; the list is created on first use.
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
