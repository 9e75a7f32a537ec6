/*
 * Implements the libbox NetworkInterfaceIterator by delegating hasNext and next to native code of
 * the managed iterator peer; iteration state lives entirely there, since the Java object holds
 * only its reference list.
 */
package welnoza;

public class NetworkInterfaceIterator
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		io.nekohasekai.libbox.NetworkInterfaceIterator
{

	public NetworkInterfaceIterator ()
	{
		super ();
		if (getClass () == NetworkInterfaceIterator.class) {
			mono.android.TypeManager.Activate ("VpnPilot.Platform.Android.NetworkInterfaceIterator, VpnPilot.Platform.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public boolean hasNext ()
	{
		return n_hasNext ();
	}

	private native boolean n_hasNext ();


	/**
	 * Nothing here guards a call to next after hasNext returns false; the result is whatever
	 * native code returns.
	 */
	public io.nekohasekai.libbox.NetworkInterface next ()
	{
		return n_next ();
	}

	private native io.nekohasekai.libbox.NetworkInterface n_next ();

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
