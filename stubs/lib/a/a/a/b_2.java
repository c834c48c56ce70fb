// Stand-in for the obfuscated FTP library's client: hands the work to commons-net's FTPClient (passive mode).
package a.a.a;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.time.Duration;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class b_2 {
	/** FTPClient whose socket can be closed while a connect is still under way. */
	private static class Client extends FTPClient {
		void dropSocket() {
			Socket s = _socket_;
			if (s != null) try { s.close(); } catch (IOException e) { }
		}
	}

	private interface Step<T> {
		T run() throws IOException;
	}

	private final Client ftp = new Client();
	private volatile boolean connecting;
	private volatile Closeable data;	// data stream of the running transfer
	private volatile boolean aborted;
	private int type = 2;	// 1 textual, otherwise binary

	/** connect to host, port 21 */
	public void a(String host) throws IllegalStateException, IOException, k, j {
		if (ftp.isConnected()) throw new IllegalStateException("already connected");
		connecting = true;
		try {
			ftp.connect(host, 21);
		} catch (IOException e) {
			ftp.disconnect();
			if (e instanceof MalformedServerReplyException) throw new k(e.getMessage());
			throw e;
		} finally {
			connecting = false;
		}
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			j e = error();
			ftp.disconnect();
			throw e;
		}
		ftp.enterLocalPassiveMode();
	}

	/** abort a connect under way */
	public void c() {
		if (connecting) ftp.dropSocket();
	}

	/** log in */
	public void a(String user, String pass) throws IllegalStateException, IOException, k, j {
		check(run(() -> ftp.login(user, pass)));
	}

	/** transfer type: 1 textual, 2 binary */
	public void a(int type) {
		this.type = type;
	}

	/** connector: timeout in ms for connecting, replies and data */
	public void a(a.a.a.a.b connector) throws IOException {
		ftp.setConnectTimeout(connector.timeout);
		ftp.setDefaultTimeout(connector.timeout);
		ftp.setDataTimeout(Duration.ofMillis(connector.timeout));
		if (ftp.isConnected()) ftp.setSoTimeout(connector.timeout);
	}

	/** change directory */
	public void b(String path) throws IllegalStateException, IOException, k, j {
		check(run(() -> ftp.changeWorkingDirectory(path)));
	}

	/** size of a remote file */
	public long c(String path) throws IllegalStateException, IOException, k, j {
		String size = run(() -> fileType() ? ftp.getSize(path) : null);
		if (size == null) throw error();
		try {
			return Long.parseLong(size.trim());
		} catch (NumberFormatException e) {
			throw new k(size.trim());
		}
	}

	/** delete a remote file */
	public void d(String path) throws IllegalStateException, IOException, k, j {
		check(run(() -> ftp.deleteFile(path)));
	}

	/** download remote into local */
	public void a(String remote, File local, h listener) throws IllegalStateException, IOException, k, j, g, a_2 {
		InputStream in = run(() -> fileType() ? ftp.retrieveFileStream(remote) : null);
		if (in == null) throw error();
		OutputStream out;
		try {
			out = new FileOutputStream(local);
		} catch (FileNotFoundException e) {
			in.close();
			ftp.completePendingCommand();
			throw e;
		}
		transfer(in, out, in, listener);
	}

	/** upload file into the current directory under its own name */
	public void a(File file, h listener) throws IllegalStateException, IOException, k, j, g, a_2 {
		try (InputStream in = new FileInputStream(file)) {
			OutputStream out = run(() -> fileType() ? ftp.storeFileStream(file.getName()) : null);
			if (out == null) throw error();
			transfer(in, out, out, listener);
		}
	}

	/** abort the running transfer: its data connection is closed */
	public void b(boolean sendAbort) throws IllegalStateException, IOException, k {
		Closeable stream = data;
		if (stream == null) return;
		aborted = true;
		stream.close();
	}

	/** disconnect, saying QUIT first when quit is set and no transfer is under way */
	public void a(boolean quit) throws IllegalStateException, IOException, k, j {
		synchronized (ftp) {
			if (!ftp.isConnected()) throw new IllegalStateException("not connected");
			try {
				if (quit && data == null && !ftp.logout()) throw error();
			} catch (MalformedServerReplyException e) {
				throw new k(e.getMessage());
			} finally {
				ftp.disconnect();
			}
		}
	}

	private void transfer(InputStream in, OutputStream out, Closeable stream, h listener) throws IOException, g, a_2 {
		aborted = false;
		data = stream;
		IOException fault = null;
		boolean done = false;
		try {
			listener.d();
			try (InputStream i = in; OutputStream o = out) {
				byte[] buf = new byte[8192];
				for (int n; (n = i.read(buf)) != -1; ) {
					o.write(buf, 0, n);
					listener.a(n);
				}
			} catch (IOException e) {
				fault = e;
			}
			synchronized (ftp) {
				try {
					done = ftp.isConnected() && ftp.completePendingCommand();
				} catch (IOException e) {
					if (fault == null) fault = e;
				}
			}
		} finally {
			data = null;
		}
		if (aborted) {
			listener.a();
			throw new a_2();
		}
		if (fault != null || !done) {
			listener.c();
			throw new g(fault != null ? fault.toString() : String.valueOf(ftp.getReplyString()).trim(), fault);
		}
		listener.b();
	}

	private boolean fileType() throws IOException {
		return ftp.setFileType(type == 1 ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
	}

	private <T> T run(Step<T> step) throws IOException, k {
		synchronized (ftp) {
			if (!ftp.isConnected()) throw new IllegalStateException("not connected");
			try {
				return step.run();
			} catch (MalformedServerReplyException e) {
				throw new k(e.getMessage());
			}
		}
	}

	private void check(boolean ok) throws j {
		if (!ok) throw error();
	}

	private j error() {
		return new j(String.valueOf(ftp.getReplyString()).trim());
	}
}
