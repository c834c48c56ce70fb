// Stand-in for the obfuscated FTP library's "server answered with an error" exception (the library's work is done by commons-net).
package a.a.a;

public class j extends Exception {
	public j(String reply) {
		super(reply);
	}
}
