// Stand-in for the firmware server (host download.vendor.example): version info per model computed from the firmware file it serves.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirmwareServer extends HttpStandIn {
	public static final String HOST = "download.vendor.example";
	static final List<String> INFO_NAMES = Arrays.asList("version.info", "version_en.info", "version_ja.info", "version_ru.info");

	private final Map<String, String> versions = new ConcurrentHashMap<String, String>();
	private final Map<String, File> files = new ConcurrentHashMap<String, File>();

	public FirmwareServer(String address) {
		super(address);
	}

	/** the same firmware file and version (YYYYMM_NNNNNN) for AW1, AW2 and AQ2 */
	public FirmwareServer(String address, String version, File firmware) {
		this(address);
		for (String model : new String[] { "AW1", "AW2", "AQ2" }) {
			setFirmware(model, version, firmware);
		}
	}

	public FirmwareServer setFirmware(String model, String version, File firmware) {
		versions.put(model, version);
		files.put(model, firmware);
		return this;
	}

	/** the version.info text for a model, as served */
	public String versionInfo(String model) throws IOException {
		File firmware = files.get(model);
		return "VERSION=" + versions.get(model) + "\n"
				+ "URL=http://" + HOST + "/data/C08/" + model + "/update.bin\n"
				+ "VERSION_TAG=" + versions.get(model) + "\n"
				+ "SIZE=" + firmware.length() + "\n"
				+ "HASH=" + md5(firmware) + "\n";
	}

	/** the file's MD5 in hex, as version.info gives it */
	public static String md5(File file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	@Override
	void handle(HttpExchange ex) throws IOException {
		try {
			requests.add(ex.getRequestURI().toString());
			String[] parts = ex.getRequestURI().getPath().split("/");
			// "", "data", "C08", model, name
			File firmware = parts.length == 5 && parts[1].equals("data") && parts[2].equals("C08") ? files.get(parts[3]) : null;
			if (firmware != null && INFO_NAMES.contains(parts[4])) {
				byte[] body = versionInfo(parts[3]).getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			} else if (firmware != null && parts[4].equals("update.bin") && firmware.isFile()) {
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
				ex.sendResponseHeaders(200, firmware.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(firmware.toPath(), out);
				}
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	/** args: address version firmwareFile */
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("usage: FirmwareServer address YYYYMM_NNNNNN update.bin");
			System.exit(2);
		}
		final FirmwareServer server = new FirmwareServer(args[0], args[1], new File(args[2]));
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println(HOST + " on " + args[0] + ":80, version " + args[1] + "; stop with Ctrl-C");
		Thread.sleep(Long.MAX_VALUE);
	}
}
