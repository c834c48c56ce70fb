// Stand-in for the camera device: HTTP (port 80) and FTP (port 21) answered from a recordings folder and a settings map.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class CameraStandIn {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** user/password pairs as the app writes them: Player (recordings) and SettingsActivity (firmware) */
	static final String[][] FTP_ACCOUNTS = { { "<ftp_user>", "<ftp_password>" }, { "FTP_USER", "FTP_PASSWORD" } };
	static final String DEFAULT_AP_PASSWORD = "1234567890";

	private final String address;
	private final String model;
	private final File recordingsDir;
	private final File rootDir;
	private final String mac;
	private final Map<String, String> settings = new ConcurrentSkipListMap<String, String>();
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final AtomicInteger frames = new AtomicInteger();
	private HttpServer http;
	private ExecutorService httpThreads;
	private FtpServer ftp;
	private volatile boolean running;
	private volatile CameraStandIn rear;
	private volatile String apPassword = DEFAULT_AP_PASSWORD;
	private volatile String ddnsApPassword = "";
	private volatile String ddnsQuality = "0";
	private volatile Duration clockOffset = Duration.ZERO;
	private volatile boolean wifiOn = true;
	private volatile int reboots;
	private volatile long cardBytes = 8L * 1024 * 1024 * 1024;
	private volatile int ftpDownloadRate;

	/**
	 * @param address       loopback address to listen on (HTTP 80, FTP 21)
	 * @param model         AW1, AW2 or AQ2
	 * @param recordingsDir the camera's recordings folder, named "Recordings"; its parent is the FTP root (holds update.bin)
	 */
	public CameraStandIn(String address, String model, File recordingsDir) throws IOException {
		if (!Arrays.asList("AW1", "AW2", "AQ2").contains(model)) {
			throw new IllegalArgumentException("model must be AW1, AW2 or AQ2: " + model);
		}
		if (!recordingsDir.getName().equals("Recordings")) {
			throw new IllegalArgumentException("the recordings folder must be named Recordings: " + recordingsDir);
		}
		this.address = address;
		this.model = model;
		this.recordingsDir = recordingsDir.getAbsoluteFile();
		this.rootDir = this.recordingsDir.getParentFile();
		this.recordingsDir.mkdirs();
		byte[] ip = InetAddress.getByName(address).getAddress();
		this.mac = String.format("00:1C:A8:%02X:%02X:%02X", ip[1] & 0xFF, ip[2] & 0xFF, ip[3] & 0xFF);
		loadDefaults();
	}

	public synchronized void start() throws IOException {
		if (running) {
			return;
		}
		httpThreads = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "camera-" + address);
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 0);
		http.createContext("/", this::handle);
		http.setExecutor(httpThreads);
		http.start();
		try {
			ftp = createFtp();
			ftp.start();
		} catch (Exception e) {
			http.stop(0);
			httpThreads.shutdownNow();
			throw new IOException("FTP on " + address + ":21: " + e, e);
		}
		running = true;
		if (rear != null) {
			rear.start();
		}
	}

	public synchronized void stop() {
		if (rear != null) {
			rear.stop();
		}
		if (!running) {
			return;
		}
		running = false;
		ftp.stop();
		http.stop(0);
		httpThreads.shutdownNow();
	}

	/** AW2/AQ2: a rear camera on its own address and folder; the front then reports it. Started with (or by) this one. */
	public synchronized CameraStandIn addRear(String rearAddress, File rearRecordingsDir) throws IOException {
		if (model.equals("AW1")) {
			throw new IllegalStateException("AW1 has no rear camera");
		}
		rear = new CameraStandIn(rearAddress, model, rearRecordingsDir);
		if (running) {
			rear.start();
		}
		return rear;
	}

	public CameraStandIn getRear() {
		return rear;
	}

	public String getAddress() {
		return address;
	}

	/** first line of cw_getinfo.htm: the camera's access-point name */
	public String getDeviceId() {
		return settings.get("cw_wifi_ap_ssid");
	}

	public String getSetting(String key) {
		return settings.get(key);
	}

	public void putSetting(String key, String value) {
		settings.put(key, value);
	}

	public File getRecordingsDir() {
		return recordingsDir;
	}

	public File getFirmwareFile() {
		return new File(rootDir, "update.bin");
	}

	/** request URIs received over HTTP, in order (path and raw query) */
	public List<String> getRequests() {
		return requests;
	}

	public String getApPassword() {
		return apPassword;
	}

	/** password part of the last cw_ddns_ap */
	public String getDdnsApPassword() {
		return ddnsApPassword;
	}

	public String getDdnsQuality() {
		return ddnsQuality;
	}

	public boolean isWifiOn() {
		return wifiOn;
	}

	public int getRebootCount() {
		return reboots;
	}

	/** the camera's clock, as last set by cw_datetime / cw_datetime_auto */
	public LocalDateTime getClock() {
		return LocalDateTime.now().plus(clockOffset);
	}

	public void setCardBytes(long bytes) {
		cardBytes = bytes;
	}

	/** FTP downloads at most this many bytes a second (0: no limit), as over the camera's Wi-Fi; set before start() */
	public void setFtpDownloadRate(int bytesPerSecond) {
		ftpDownloadRate = bytesPerSecond;
	}

	public int getFramesSent() {
		return frames.get();
	}

	private void loadDefaults() throws IOException {
		Properties defaults = new Properties();
		try (InputStream in = CameraStandIn.class.getResourceAsStream("camera-defaults.properties")) {
			if (in == null) {
				throw new IOException("standin/camera-defaults.properties is not on the class path");
			}
			defaults.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		String id = mac.substring(mac.length() - 5).replace(":", "");
		for (String key : defaults.stringPropertyNames()) {
			settings.put(key, defaults.getProperty(key).replace("${model}", model).replace("${mac}", mac).replace("${id}", id));
		}
	}

	private FtpServer createFtp() throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress(address);
		listener.setPort(21);
		DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
		data.setPassiveAddress(address);
		data.setPassiveExternalAddress(address);
		listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
		serverFactory.addListener("default", listener.createListener());
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String[] account : FTP_ACCOUNTS) {
			BaseUser user = new BaseUser();
			user.setName(account[0]);
			user.setPassword(account[1]);
			user.setHomeDirectory(rootDir.getPath());
			user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new TransferRatePermission(ftpDownloadRate, 0)));
			users.save(user);
		}
		serverFactory.setUserManager(users);
		return serverFactory.createServer();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String raw = ex.getRequestURI().getRawQuery();
			requests.add(ex.getRequestURI().toString());
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = decodeParams(raw);
			if (path.equals("/cw_getinfo.htm")) {
				text(ex, 200, getDeviceId() + "\ncw_model=" + model + "\n");
			} else if (path.equals("/cw_ini.htm")) {
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : settings.entrySet()) {
					sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
				}
				text(ex, 200, sb.toString());
			} else if (path.equals("/cw_getvalue.htm")) {
				StringBuilder sb = new StringBuilder();
				for (String pair : split(raw)) {
					String key = pair.contains("=") ? pair.substring(0, pair.indexOf('=')) : pair;
					sb.append(key).append('=').append(getValue(key)).append('\n');
				}
				text(ex, 200, sb.length() > 0 ? sb.toString() : "error=no key\n");
			} else if (path.equals("/cw_setvalue.htm")) {
				StringBuilder sb = new StringBuilder();
				for (String pair : split(raw)) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						sb.append(setValue(pair.substring(0, eq), pair.substring(eq + 1))).append('\n');
					}
				}
				text(ex, 200, sb.length() > 0 ? sb.toString() : "error=no key\n");
			} else if (path.equals("/cw_recording_list.htm")) {
				StringBuilder sb = new StringBuilder();
				String current = currentRecording();
				for (File f : recordings()) {
					sb.append(f.getName()).append(';').append(typeOf(f.getName())).append(';').append(f.length())
							.append(';').append(f.getName().equals(current) ? "1" : "0").append('\n');
				}
				text(ex, 200, sb.toString());
			} else if (path.equals("/cw_streaming.htm")) {
				mjpeg(ex);
			} else if (path.startsWith("/Recordings/") && path.indexOf('/', 12) < 0
					&& new File(recordingsDir, path.substring(12)).isFile()) {
				File f = new File(recordingsDir, path.substring(12));
				ex.getResponseHeaders().set("Content-Type", "video/mp4");
				ex.sendResponseHeaders(200, f.length());
				try (OutputStream out = ex.getResponseBody()) {
					Files.copy(f.toPath(), out);
				}
			} else if (path.equals("/login_check.html")) {
				text(ex, 200, ddnsPasswordOk(params) ? "1\n" : "0\n");
			} else if (path.equals("/getquality.html")) {
				text(ex, 200, ddnsQuality + "\n");
			} else if (path.equals("/setquality.html")) {
				if (ddnsPasswordOk(params) && ("0".equals(params.get("cqual")) || "1".equals(params.get("cqual")))) {
					ddnsQuality = params.get("cqual");
					text(ex, 200, ddnsQuality + "\n");
				} else {
					text(ex, 403, "0\n");
				}
			} else if (path.equals("/liveview.mjpg")) {
				if (ddnsPasswordOk(params)) {
					mjpeg(ex);
				} else {
					text(ex, 403, "0\n");
				}
			} else if (path.equals("/")) {
				String page = ddnsPasswordOk(params)
						? "<p>" + getDeviceId() + " live view</p><img src=\"/liveview.mjpg?pass=" + urlEncode(params.get("pass")) + "\">"
						: "<form action=\"/\">Password <input type=\"password\" name=\"pass\"><input type=\"submit\"></form>";
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				byte[] body = ("<html><head><title>" + getDeviceId() + "</title></head><body>" + page + "</body></html>\n")
						.getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			} else {
				text(ex, 404, "not found\n");
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	private String getValue(String key) {
		switch (key) {
		case "cw_rear_connected":
			return rear != null && rear.running ? "1" : "0";
		case "cw_rear_ip_address":
			return rear != null && rear.running ? rear.address : "";
		case "cw_current_recording":
			return currentRecording();
		case "cw_memory_storage":
			return memoryStorage();
		case "cw_memory_mounted":
			return recordingsDir.isDirectory() ? "1" : "0";
		default:
			String value = settings.get(key);
			return value == null ? "" : value;
		}
	}

	/** one cw_setvalue pair (value still URL-encoded); returns the reply line */
	private String setValue(String key, String rawValue) throws IOException {
		String value = urlDecode(rawValue);
		switch (key) {
		case "cw_datetime":
		case "cw_datetime_auto":
			String[] f = value.split("[/:]");
			if (value.matches("\\d+/\\d+/\\d+/\\d+:\\d+:\\d+")) {
				try {
					LocalDateTime t = LocalDateTime.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
							Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]));
					clockOffset = Duration.between(LocalDateTime.now(), t);
				} catch (java.time.DateTimeException e) {
					// not a date: the clock stays as it was
				}
			}
			break;
		case "cw_format_requested":
			if (value.equals("1")) {
				for (File file : listFiles()) {
					file.delete();
				}
			}
			break;
		case "cw_setting_initialize_flag":
			if (value.equals("1")) {
				String ssid = settings.get("cw_wifi_ap_ssid");
				settings.clear();
				loadDefaults();
				settings.put("cw_wifi_ap_ssid", ssid);
			}
			break;
		case "cw_reboot_requested":
			if (value.equals("1")) {
				reboots++;
				wifiOn = true;
			}
			break;
		case "cw_wifi_off":
			if (value.equals("1")) {
				wifiOn = false;
			}
			break;
		case "cw_wifi_ap": {
			String[] parts = rawValue.split(":", -1);
			if (parts.length >= 2) {
				settings.put("cw_wifi_ap_ssid", urlDecode(parts[0]));
				apPassword = urlDecode(parts[1]);
			}
			break;
		}
		case "cw_ddns_ap": {
			String[] parts = rawValue.split(":", -1);
			settings.put("cw_ddns_ssid", parts[0]);
			ddnsApPassword = parts.length >= 2 ? urlDecode(parts[1]) : "";
			break;
		}
		case "cw_wifi_ap_pwd_check":
			return value.equals(apPassword) ? "OK cw_wifi_ap_pwd_check=1" : "NG cw_wifi_ap_pwd_check=0";
		default:
			settings.put(key, value);
		}
		return key + "=" + rawValue;
	}

	private boolean ddnsPasswordOk(Map<String, String> params) {
		return apPassword.equals(params.get("pass"));
	}

	private List<File> listFiles() {
		File[] files = recordingsDir.listFiles(File::isFile);
		List<File> list = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		Collections.sort(list);
		return list;
	}

	private List<File> recordings() {
		List<File> list = new ArrayList<File>();
		for (File f : listFiles()) {
			if (f.getName().endsWith(".mp4")) {
				list.add(f);
			}
		}
		return list;
	}

	/** the newest recording (names sort by time): the one being written, or empty */
	private String currentRecording() {
		List<File> list = recordings();
		return !list.isEmpty() ? list.get(list.size() - 1).getName() : "";
	}

	private static String typeOf(String name) {
		return name.length() > 19 && name.charAt(15) == '_' ? name.substring(16, 19) : "NOR";
	}

	private String memoryStorage() {
		long used = 0, nor = 0, evt = 0, mot = 0;
		for (File f : listFiles()) {
			long size = f.length();
			used += size;
			if (f.getName().contains("_NOR")) {
				nor += size;
			} else if (f.getName().contains("_EVT")) {
				evt += size;
			} else if (f.getName().contains("_MOT")) {
				mot += size;
			}
		}
		return "T=" + cardBytes + ",A=" + Math.max(0, cardBytes - used) + ",N=" + nor + ",E=" + evt + ",M=" + mot;
	}

	/** MJPEG until the client closes or the stand-in stops: a solid colour per frame with a moving bar in the top half */
	private void mjpeg(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		while (running) {
			int n = frames.incrementAndGet();
			Graphics2D g = image.createGraphics();
			g.setColor(Color.getHSBColor((n % 60) / 60f, 0.7f, 0.9f));
			g.fillRect(0, 0, 320, 240);
			g.setColor(Color.WHITE);
			g.fillRect((n * 8) % 320, 0, 8, 120);
			g.dispose();
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			jpeg.writeTo(out);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void text(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
	}

	private static List<String> split(String raw) {
		List<String> pairs = new ArrayList<String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				if (!pair.isEmpty()) {
					pairs.add(pair);
				}
			}
		}
		return pairs;
	}

	static Map<String, String> decodeParams(String raw) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : split(raw)) {
			int eq = pair.indexOf('=');
			params.put(urlDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
		}
		return params;
	}

	static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String urlEncode(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	// ---- sample recordings ----

	/**
	 * Writes a few small recordings with .gsf/.gps sidecars, named as the app parses them:
	 * YYYYMMDD_HHMMSS_TTT01.mp4 (AW1) or ..._TTT01_F.mp4 / _R.mp4 (AW2/AQ2, channel "F" or "R").
	 */
	public static List<File> writeSamples(File dir, String model, String channel, LocalDateTime start) throws IOException {
		dir.mkdirs();
		String[] types = { "NOR", "NOR", "EVT", "MOT", "NOR" };
		DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
		Random random = new Random(7);
		List<File> written = new ArrayList<File>();
		for (int i = 0; i < types.length; i++) {
			LocalDateTime t = start.plusMinutes(i);
			String base = t.format(fmt) + "_" + types[i] + "01" + (model.equals("AW1") ? "" : "_" + channel);
			// Each .mp4 gets 16 KiB plus 1 KiB per index of random bytes from the fixed seed 7, so
			// the fifth file is 20 KiB. The names and sizes therefore repeat from run to run, but
			// unlike a camera's recordings the files hold no playable video.
			byte[] video = new byte[16 * 1024 + i * 1024];
			random.nextBytes(video);
			File mp4 = new File(dir, base + ".mp4");
			Files.write(mp4.toPath(), video);
			written.add(mp4);
			StringBuilder track = new StringBuilder();
			for (int s = 0; s < 5; s++) {
				track.append(t.plusSeconds(s)).append(",37.5665,126.9780,").append(40 + s).append('\n');
			}
			Files.write(new File(dir, base + ".gsf").toPath(), track.toString().getBytes(StandardCharsets.US_ASCII));
			Files.write(new File(dir, base + ".gps").toPath(), track.toString().getBytes(StandardCharsets.US_ASCII));
		}
		return written;
	}

	private static void ensureSamples(File dir, String model, String channel) throws IOException {
		String[] names = dir.list();
		if (names == null || names.length == 0) {
			writeSamples(dir, model, channel, LocalDateTime.now().withNano(0).minusHours(1));
		}
	}

	/** args: address model recordingsFolder [rearAddress rearRecordingsFolder]; folders are named Recordings */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 && args.length != 5) {
			System.err.println("usage: CameraStandIn address AW1|AW2|AQ2 .../Recordings [rearAddress .../Recordings]");
			System.exit(2);
		}
		File dir = new File(args[2]);
		ensureSamples(dir, args[1], "F");
		final CameraStandIn camera = new CameraStandIn(args[0], args[1], dir);
		if (args.length == 5) {
			ensureSamples(new File(args[4]), args[1], "R");
			camera.addRear(args[3], new File(args[4]));
		}
		camera.start();
		Runtime.getRuntime().addShutdownHook(new Thread(camera::stop));
		System.out.println("camera " + camera.getDeviceId() + " on " + args[0] + " (HTTP 80, FTP 21)"
				+ (camera.getRear() != null ? ", rear on " + args[3] : "") + "; stop with Ctrl-C");
		Thread.sleep(Long.MAX_VALUE);
	}
}
