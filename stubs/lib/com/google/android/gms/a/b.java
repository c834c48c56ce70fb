// Do-nothing stand-in for Google app indexing (Google Play services is not part of this build).
package com.google.android.gms.a;

public final class b {
	/** the app indexing API handed to the client builder */
	public static final Object a = new Object();

	/** app indexing calls */
	public static final class c {
		/** a view started: does nothing */
		public static void a(com.google.android.gms.common.api.c client, a_2 action) {
		}

		/** a view ended: does nothing */
		public static void b(com.google.android.gms.common.api.c client, a_2 action) {
		}
	}
}
