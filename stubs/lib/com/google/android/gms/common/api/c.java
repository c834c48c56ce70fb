// Do-nothing stand-in for the Google app indexing API client (Google Play services is not part of this build).
package com.google.android.gms.common.api;

import android.content.Context;

public class c {
	/** connect: does nothing */
	public void c() {
	}

	/** disconnect: does nothing */
	public void d() {
	}

	/** builder of the client */
	public static class a_2 {
		public a_2(Context context) {
		}

		/** add an API */
		public a_2 a(Object api) {
			return this;
		}

		/** build */
		public c b() {
			return new c();
		}
	}
}
