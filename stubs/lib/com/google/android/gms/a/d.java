// Do-nothing stand-in for a Google app indexing thing (Google Play services is not part of this build).
package com.google.android.gms.a;

import android.net.Uri;

public class d {
	/** builder of a thing */
	public static class a_2 {
		/** name */
		public a_2 c(String name) {
			return this;
		}

		/** url */
		public a_2 b(Uri url) {
			return this;
		}

		/** build */
		public d b() {
			return new d();
		}
	}
}
