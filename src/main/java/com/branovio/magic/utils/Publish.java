/*
 * Every call goes through request, which opens one HttpURLConnection to the server named by
 * magic.server, writes an optional body, and treats any status other than 200 as an IOException.
 * Sign-in answers are plain text that field scans for sid= and vc=, so FirstLogin, SecondLogin,
 * getSid and getVerify all work on the same answer string. Most public methods catch the
 * IOException and return "", null or false, but UploadPicture and updateVersion throw it. Pictures
 * are uploaded first, and PublishMood takes the names that UploadPicture returns.
 */
package com.branovio.magic.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.branovio.magic.data.CallbackCount;
import com.branovio.magic.data.ImageItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The app's client of its servers: QQ sign-in, mood posting with picture upload, the version check
 * and feedback. The servers' address is the system property magic.server.
 */
public class Publish {
	private static final String UTF8 = "UTF-8";

	/**
	 * The property is read on every call, so setting it redirects all later requests at once; the
	 * default is used only while it is unset.
	 */
	private static String server() {
		return System.getProperty("magic.server", "http://localhost:8080");
	}

	/**
	 * Sends body (a GET when it is null) and returns the answer; any status but 200 is an
	 * IOException.
	 */
	private byte[] request(String path, String type, byte[] body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(server() + path).openConnection();
		// 5 s to connect and 20 s between reads, so a silent server ends in an IOException instead
		// of blocking forever.
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(20000);
		if (body != null) {
			// Turning on output makes HttpURLConnection send a POST; with no body the request
			// stays a GET.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", type);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		// The status is checked before reading, so only the body of a 200 answer is ever returned.
		if (conn.getResponseCode() != 200)
			throw new IOException(path + ": " + conn.getResponseCode());
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads to the end of the stream and holds the whole answer in memory.
		for (int n; (n = in.read(buffer)) > 0;)
			answer.write(buffer, 0, n);
		in.close();
		return answer.toByteArray();
	}

	/**
	 * Posts the name, value pairs as a form and returns the answer text.
	 */
	private String post(String path, String... pairs) throws IOException {
		StringBuilder form = new StringBuilder();
		// pairs alternates name and value and must have an even length, or pairs[i + 1] is out of
		// bounds; only the values are URL-encoded. For example "qq", "10001", "pwd", "a b" becomes
		// qq=10001&pwd=a+b.
		for (int i = 0; i < pairs.length; i += 2)
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
					.append(URLEncoder.encode(pairs[i + 1], UTF8));
		return new String(request(path, "application/x-www-form-urlencoded",
				form.toString().getBytes(UTF8)), UTF8);
	}

	/**
	 * The value after key in a sign-in answer, such as "sid=" or "vc=".
	 */
	private static String field(String answer, String key) {
		// Takes everything after the first occurrence of key to the end, trimmed: "x sid=abc "
		// with "sid=" gives "abc".
		return answer.substring(answer.indexOf(key) + key.length()).trim();
	}

	/**
	 * Signs in with the password. The answer holds "成功" with the session id, "验证码" when a
	 * code is wanted, or the refusal; "" when the server can't be reached.
	 */
	public String FirstLogin(String qq, String pwd) {
		try {
			return post("/login", "qq", qq, "pwd", pwd);
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Answers the code that the answer url asked for; returns the server's new answer.
	 */
	public String SecondLogin(String verify, String url) {
		try {
			// Posts to the same /login path as FirstLogin; the server tells the two apart by the
			// vc and verify fields instead of qq and pwd.
			return post("/login", "vc", field(url, "vc="), "verify", verify);
		} catch (IOException e) {
			return "";
		}
	}

	public String getSid(String url) {
		return field(url, "sid=");
	}

	/**
	 * The picture of the code that the answer url asks for; null when it can't be fetched.
	 */
	public Bitmap getVerify(String url) {
		try {
			byte[] png = request("/verify?vc=" + URLEncoder.encode(field(url, "vc="), UTF8), null, null);
			return BitmapFactory.decodeStream(new ByteArrayInputStream(png));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Whether the server still knows the session.
	 */
	public boolean DetectionSid(String sid) {
		try {
			// Only the status matters here; the answer body is dropped.
			request("/session?sid=" + URLEncoder.encode(sid, UTF8), null, null);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Uploads each picture's file, telling callback the count done after each, and returns the
	 * names the server gave them, separated by ','.
	 */
	public String UploadPicture(String qq, String sid, List<ImageItem> pictures,
			CallbackCount callback) throws IOException {
		StringBuilder names = new StringBuilder();
		// Files are sent one at a time. A failure stops the loop with earlier files already on the
		// server, and an empty list returns "" without any request.
		for (int i = 0; i < pictures.size(); i++) {
			File file = new File(pictures.get(i).getImagePath());
			String path = "/upload?qq=" + URLEncoder.encode(qq, UTF8) + "&sid="
					+ URLEncoder.encode(sid, UTF8) + "&name=" + URLEncoder.encode(file.getName(), UTF8);
			String name = new String(request(path, "application/octet-stream",
					Files.readAllBytes(file.toPath())), UTF8);
			names.append(i == 0 ? "" : ",").append(name);
			// callback must not be null; for n pictures it gets 1, 2 and so on up to n.
			callback.progress(i + 1);
		}
		return names.toString();
	}

	/**
	 * Posts the mood with its phone-model tail and the uploaded pictures' names; true when the
	 * server took it.
	 */
	public boolean PublishMood(String sid, String qq, String text, String model, String images) {
		try {
			post("/mood", "sid", sid, "qq", qq, "text", text, "model", model, "images", images);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The newest version's Version, DownloadUrl and Instructions.
	 */
	public Map<String, String> updateVersion(String sid) throws IOException {
		Properties answer = new Properties();
		// The answer is parsed as UTF-8 key=value properties and copied into a plain map; keys the
		// server leaves out are simply absent.
		answer.load(new InputStreamReader(new ByteArrayInputStream(
				request("/version?sid=" + URLEncoder.encode(sid, UTF8), null, null)), UTF8));
		Map<String, String> map = new HashMap<String, String>();
		for (String key : answer.stringPropertyNames())
			map.put(key, answer.getProperty(key));
		return map;
	}

	/**
	 * Sends feedback; true when the server took it.
	 */
	public boolean boldPost(String sid, String text) {
		try {
			post("/feedback", "sid", sid, "text", text);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
