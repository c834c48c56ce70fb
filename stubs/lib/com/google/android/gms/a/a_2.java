// Do-nothing stand-in for a Google app indexing action (Google Play services is not part of this build).
package com.google.android.gms.a;

public class a_2 {
	/** builder of an action */
	public static class a_3 {
		public a_3(String type) {
		}

		/** the thing acted on */
		public a_3 a(d thing) {
			return this;
		}

		/** action status */
		public a_3 b(String status) {
			return this;
		}

		/** build */
		public a_2 a() {
			return new a_2();
		}
	}
}
