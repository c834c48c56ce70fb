// Stand-in for the obfuscated FTP library's "illegal reply" exception (the library's work is done by commons-net).
package a.a.a;

public class k extends Exception {
	public k(String message) {
		super(message);
	}
}
