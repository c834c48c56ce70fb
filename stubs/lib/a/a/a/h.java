// Stand-in for the obfuscated FTP library's transfer listener (the library's work is done by commons-net).
package a.a.a;

public interface h {
	/** transfer started */
	void d();
	/** bytes moved since the last call */
	void a(int length);
	/** transfer completed */
	void b();
	/** transfer failed */
	void c();
	/** transfer aborted */
	void a();
}
