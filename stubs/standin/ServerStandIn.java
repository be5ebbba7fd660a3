/*
 * Stand-in for the servers the app talks to and that can't be had here: QQ's sign-in, its mood
 * and picture servers, and the app's own update and feedback servers. It keeps its data in one
 * folder:
 *   accounts.txt  one account a line, "qq password", or "qq password CODE" to ask for that
 *                 4-character code at each password sign-in (its picture shows the code)
 *   version.txt   the version answer: Version=, DownloadUrl= and Instructions= lines
 *   uploads/, moods/, feedback.txt  what the app sent, each also printed as a line
 * Run: java -cp target/classes standin.ServerStandIn PORT FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ServerStandIn {
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private final SecureRandom random = new SecureRandom();
	private final File dir;
	private final HttpServer server;
	/** session id to qq */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** code request to its qq and code */
	private final Map<String, String[]> pending = new ConcurrentHashMap<>();

	public ServerStandIn(int port, File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		handle("/login", ex -> {
			Map<String, String> form = form(ex);
			String vc = form.get("vc");
			if (vc != null) {
				String[] asked = pending.remove(vc);
				if (asked != null && asked[1].equalsIgnoreCase(form.get("verify")))
					return signedIn(asked[0]);
				return "登录失败：验证未通过";
			}
			String qq = form.get("qq");
			String[] account = accounts().get(qq);
			if (account == null || !account[1].equals(form.get("pwd")))
				return "登录失败：密码错误";
			if (account.length < 3)
				return signedIn(qq);
			String request = newId();
			pending.put(request, new String[] { qq, account[2] });
			return "请输入验证码 vc=" + request;
		});
		server.createContext("/verify", ex -> {
			String[] asked = pending.get(query(ex).get("vc"));
			if (asked == null)
				send(ex, 404, "unknown");
			else
				send(ex, 200, picture(asked[1]));
		});
		handle("/session", ex -> session(query(ex).get("sid")));
		handle("/upload", ex -> {
			Map<String, String> query = query(ex);
			session(query.get("sid"));
			File uploads = new File(dir, "uploads");
			uploads.mkdirs();
			File file = new File(uploads, next(uploads) + "-" + new File(query.get("name")).getName());
			Files.write(file.toPath(), ex.getRequestBody().readAllBytes());
			System.out.println("upload from " + query.get("qq") + ": " + file);
			return file.getName();
		});
		handle("/mood", ex -> {
			Map<String, String> form = form(ex);
			session(form.get("sid"));
			Properties mood = new Properties();
			for (String key : new String[] { "qq", "text", "model", "images" })
				mood.setProperty(key, form.getOrDefault(key, ""));
			File moods = new File(dir, "moods");
			moods.mkdirs();
			File file = new File(moods, next(moods) + ".properties");
			try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
				mood.store(out, null);
			}
			System.out.println("mood from " + form.get("qq") + " [" + form.get("model") + "]: "
					+ mood.getProperty("text").trim() + " pictures: " + mood.getProperty("images"));
			return "ok";
		});
		server.createContext("/version", ex -> {
			File version = new File(dir, "version.txt");
			if (version.exists())
				send(ex, 200, Files.readAllBytes(version.toPath()));
			else
				send(ex, 404, "no version");
		});
		handle("/feedback", ex -> {
			String text = form(ex).get("text");
			Files.write(new File(dir, "feedback.txt").toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			System.out.println("feedback: " + text);
			return "ok";
		});
	}

	public static void main(String[] args) throws IOException {
		ServerStandIn standIn = new ServerStandIn(Integer.parseInt(args[0]), new File(args[1]));
		standIn.start();
		System.out.println("stand-in server on http://localhost:" + standIn.port() + "/ with data in " + args[1]);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Answers what the handler returns; a Refused ends the exchange with 403. */
	private interface Answer {
		String answer(HttpExchange ex) throws IOException;
	}

	private static class Refused extends IOException {
	}

	private void handle(String path, Answer answer) {
		server.createContext(path, ex -> {
			try {
				send(ex, 200, answer.answer(ex));
			} catch (Refused e) {
				send(ex, 403, "refused");
			}
		});
	}

	private String session(String sid) throws Refused {
		String qq = sid == null ? null : sessions.get(sid);
		if (qq == null)
			throw new Refused();
		return qq;
	}

	private String signedIn(String qq) {
		String sid = newId();
		sessions.put(sid, qq);
		System.out.println("signed in: " + qq);
		return "登录成功 sid=" + sid;
	}

	private Map<String, String[]> accounts() throws IOException {
		Map<String, String[]> accounts = new HashMap<>();
		List<String> lines = Files.readAllLines(new File(dir, "accounts.txt").toPath());
		for (String line : lines) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length >= 2)
				accounts.put(fields[0], fields);
		}
		return accounts;
	}

	private String newId() {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 24; i++)
			id.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		return id.toString();
	}

	private static synchronized int next(File folder) {
		return folder.list().length + 1;
	}

	private static byte[] picture(String code) throws IOException {
		BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 120, 48);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 32));
		g.drawString(code, 10, 36);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	private static Map<String, String> query(HttpExchange ex) {
		return decode(ex.getRequestURI().getRawQuery());
	}

	private static Map<String, String> form(HttpExchange ex) throws IOException {
		return decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	private static Map<String, String> decode(String pairs) {
		Map<String, String> map = new HashMap<>();
		if (pairs != null)
			for (String pair : pairs.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					map.put(pair.substring(0, eq),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		send(ex, status, body.getBytes(StandardCharsets.UTF_8));
	}
}
