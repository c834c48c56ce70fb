// Stand-in for the obfuscated FTP library's "transfer aborted" exception (the library's work is done by commons-net).
package a.a.a;

public class a_2 extends Exception {
	public a_2() {
		super("transfer aborted");
	}
}
