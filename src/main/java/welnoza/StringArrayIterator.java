/*
 * Implements the libbox StringIterator, delegating hasNext, len and next to native methods of the
 * managed StringArrayIterator peer, so the cursor and strings live there.
 */
package welnoza;

public class StringArrayIterator
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		io.nekohasekai.libbox.StringIterator
{

	public StringArrayIterator ()
	{
		super ();
		if (getClass () == StringArrayIterator.class) {
			mono.android.TypeManager.Activate ("VpnPilot.Platform.Android.StringArrayIterator, VpnPilot.Platform.Android", "", this, new java.lang.Object[] {  });
		}
	}


	public boolean hasNext ()
	{
		return n_hasNext ();
	}

	private native boolean n_hasNext ();


	/**
	 * Each call crosses into native code; neither the count nor the cursor is cached in Java.
	 */
	public int len ()
	{
		return n_len ();
	}

	private native int n_len ();


	public java.lang.String next ()
	{
		return n_next ();
	}

	private native java.lang.String n_next ();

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
