// Stand-in for the obfuscated FTP library's connector settings: the timeout in ms (the library's work is done by commons-net).
package a.a.a.a;

public class b {
	public final int timeout;

	public b(int timeout) {
		this.timeout = timeout;
	}
}
