// Stand-in for the road-board server (host xml.roadboard.example): login, board menu and post upload, kept in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RoadBoardServer extends HttpStandIn {
	public static final String HOST = "xml.roadboard.example";
	/** the two board names ChadoriUpload compares (report, recommend) */
	public static final String REPORT_BOARD = "레알신고";
	public static final String RECOMMEND_BOARD = "레알추천";

	/** one stored post: its form fields and the uploadfile1 part */
	public static class Post {
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public String fileName;
		public byte[] file;

		@Override
		public String toString() {
			return fields + (fileName == null ? "" : " file " + fileName + " (" + file.length + " bytes)");
		}
	}

	private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
	private final Map<String, Map<String, String>> menu = new LinkedHashMap<String, Map<String, String>>();
	private final List<Post> posts = new CopyOnWriteArrayList<Post>();

	/** @param accounts email -> { password, nickname } */
	public RoadBoardServer(String address, Map<String, String[]> accounts) {
		super(address);
		this.accounts.putAll(accounts);
		Map<String, String> report = new LinkedHashMap<String, String>();
		report.put("신호위반", "11");
		report.put("과속", "12");
		report.put("불법주차", "13");
		Map<String, String> recommend = new LinkedHashMap<String, String>();
		recommend.put("맛집", "21");
		recommend.put("여행지", "22");
		menu.put(REPORT_BOARD, report);
		menu.put(RECOMMEND_BOARD, recommend);
	}

	public List<Post> getPosts() {
		return posts;
	}

	@Override
	void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/login/login.cnb")) {
				Map<String, String> form = CameraStandIn.decodeParams(new String(body, StandardCharsets.UTF_8));
				String[] account = accounts.get(String.valueOf(form.get("email")));
				if (account != null && account[0].equals(form.get("pass"))) {
					xml(ex, "<LOGIN><result>true</result><USER_ID>" + esc(form.get("email")) + "</USER_ID><USER_NICK_NAME>"
							+ esc(account[1]) + "</USER_NICK_NAME></LOGIN>");
				} else {
					xml(ex, "<LOGIN><result>false</result></LOGIN>");
				}
			} else if (path.equals("/realMenu.cnb")) {
				StringBuilder sb = new StringBuilder("<MENU>");
				for (Map.Entry<String, Map<String, String>> board : menu.entrySet()) {
					String tag = board.getKey().equals(REPORT_BOARD) ? "REPORT" : "RECOMMEND";
					for (Map.Entry<String, String> sub : board.getValue().entrySet()) {
						// each pair under its own BOARD: the app starts a new item at every BOARD
						sb.append("<ITEM><BOARD>").append(esc(board.getKey())).append("</BOARD><").append(tag).append("_TITLE>")
								.append(esc(sub.getKey())).append("</").append(tag).append("_TITLE><").append(tag).append("_GUBUN>")
								.append(esc(sub.getValue())).append("</").append(tag).append("_GUBUN></ITEM>");
					}
				}
				xml(ex, sb.append("</MENU>").toString());
			} else if (path.equals("/board/boardProc.cnb")) {
				Post post = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
				boolean ok = post != null && "insert".equals(post.fields.get("proc")) && accounts.containsKey(String.valueOf(post.fields.get("id")))
						&& !post.fields.getOrDefault("title", "").isEmpty();
				if (ok) {
					posts.add(post);
				}
				xml(ex, "<RESULT><result>" + ok + "</result></RESULT>");
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			ex.close();
		}
	}

	/** multipart/form-data: text parts into fields (UTF-8), uploadfile1 into file */
	static Post parseMultipart(String contentType, byte[] body) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Post post = new Post();
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int partStart = start + delimiter.length + 2; // past the delimiter and its CRLF
			int next = indexOf(body, delimiter, partStart);
			if (next < 0) {
				break;
			}
			byte[] part = Arrays.copyOfRange(body, partStart, next - 2); // without the CRLF before the next delimiter
			int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
			if (headerEnd >= 0) {
				String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(part, headerEnd + 4, part.length);
				String name = attribute(headers, "name");
				String fileName = attribute(headers, "filename");
				if (fileName != null) {
					post.fileName = CameraStandIn.urlDecode(fileName);
					post.file = content;
				} else if (name != null) {
					post.fields.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			start = next;
		}
		return post;
	}

	private static String attribute(String headers, String name) {
		int i = headers.indexOf("; " + name + "=\"");
		if (i < 0) {
			return null;
		}
		i += name.length() + 4;
		return headers.substring(i, headers.indexOf('"', i));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void xml(HttpExchange ex, String xml) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** args: address email password nickname [email password nickname ...] */
	public static void main(String[] args) throws Exception {
		if (args.length < 4 || (args.length - 1) % 3 != 0) {
			System.err.println("usage: RoadBoardServer address email password nickname [...]");
			System.exit(2);
		}
		Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
		for (int i = 1; i < args.length; i += 3) {
			accounts.put(args[i], new String[] { args[i + 1], args[i + 2] });
		}
		final RoadBoardServer server = new RoadBoardServer(args[0], accounts);
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println(HOST + " on " + args[0] + ":80, " + accounts.size() + " account(s); stop with Ctrl-C");
		Thread.sleep(Long.MAX_VALUE);
	}
}
