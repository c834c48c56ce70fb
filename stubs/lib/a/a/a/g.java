// Stand-in for the obfuscated FTP library's "data transfer failed" exception (the library's work is done by commons-net).
package a.a.a;

public class g extends Exception {
	public g(String message, Throwable cause) {
		super(message, cause);
	}
}
