/*
 * Stand-in for the distribution platform and the publisher's entitlements server the kiosk talks
 * to (not available here): a small HTTP/1.1 server on the loopback interface over a folder of issues.
 * The folder holds server.json (app key, Twixl uuid, categories, durations, accounts, issue list)
 * and one sub-folder per issue identifier with the issue's files, zipped on "purchase" (encrypted
 * with SHA-1(APP_KEY + twixl uuid) when the issue says "encrypted") and its cover.png, served on
 * GET <identifier>/cover.png.
 *
 * Run on its own: java -cp <test classpath> com.allalin.kiosk.server.DistributionServer 8765 stubs/server/sample
 */
package com.allalin.kiosk.server;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class DistributionServer {
	private static final List<String> TYPES = Arrays.asList("phone_s", "phone_m", "phone_l", "android7", "android10", "ipad");

	private final File mFolder;
	private final JSONObject mConfig;
	private ServerSocket mSocket;
	/** token to account name */
	private final Map<String, String> mTokens = Collections.synchronizedMap(new HashMap<String, String>());

	/** The form of every registerDevice request received, and of every subscribe request accepted, in order. */
	public final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<Map<String, String>> subscriptions = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public DistributionServer(File folder) throws Exception {
		mFolder = folder;
		mConfig = new JSONObject(new String(Files.readAllBytes(new File(folder, "server.json").toPath()), StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws Exception {
		int port = new DistributionServer(new File(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("Distribution server on http://localhost:" + port + "/ over " + args[1]);
	}

	/** SKU to price, for the store stand-ins. */
	public Map<String, String> storePrices() throws Exception {
		Map<String, String> prices = new HashMap<String, String>();
		JSONObject p = mConfig.optJSONObject("store_prices");
		if (p != null) {
			for (java.util.Iterator<String> skus = p.keys(); skus.hasNext(); ) {
				String sku = skus.next();
				prices.put(sku, p.getString(sku));
			}
		}
		return prices;
	}

	/** Starts serving on the loopback port (0: any free one) and returns the port. */
	public int start(int port) throws IOException {
		mSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!mSocket.isClosed()) {
					try {
						final Socket s = mSocket.accept();
						new Thread(new Runnable() {
							public void run() {
								serve(s);
							}
						}).start();
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "distribution-server");
		t.setDaemon(true);
		t.start();
		return mSocket.getLocalPort();
	}

	public void stop() throws IOException {
		mSocket.close();
	}

	/** The zip password of an encrypted issue. */
	public String zipPassword() throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-1").digest((mConfig.getString("app_key").toUpperCase(Locale.ENGLISH) + mConfig.getString("twixl_uuid")).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : d) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	private void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			String head = readHead(in);
			String[] lines = head.split("\r\n");
			String[] requestLine = lines[0].split(" ");
			// Only a body announced by Content-Length is read; a chunked request body is left
			// unread, so its fields never reach the form, unlike an HTTP/1.1 server, which must
			// accept chunked bodies.
			int length = 0;
			for (String line : lines) {
				if (line.toLowerCase(Locale.ENGLISH).startsWith("content-length:")) {
					length = Integer.parseInt(line.substring(15).trim());
				}
			}
			byte[] body = new byte[length];
			for (int read = 0; read < length; ) {
				int n = in.read(body, read, length - read);
				if (n < 0) break;
				read += n;
			}
			String target = requestLine[1];
			String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
			Map<String, String> form = parseForm(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");
			form.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
			handle(path, form, socket.getOutputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request method is not checked: GET, POST and HEAD take the same route, and HEAD also
	 * gets a body, which HTTP does not allow.
	 */
	private void handle(String path, Map<String, String> form, OutputStream out) throws Exception {
		if (path.equals("/content")) {
			reply(out, "200 OK", "application/json", content(form).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/purchase")) {
			purchase(form, out);
		} else if (path.equals("/registerDevice")) {
			registrations.add(form);
			String error = !appKeyOk(form) ? "Error: invalid application key" : blank(form, "token") ? "Error: invalid token"
					: blank(form, "uuid") || form.get("uuid").contains("-") ? "Error: invalid uuid" : !TYPES.contains(form.get("type")) ? "Error: invalid type" : null;
			reply(out, "200 OK", "text/plain", (error == null ? "OK" : error).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/subscribe")) {
			boolean accepted = appKeyOk(form);
			if (accepted) {
				subscriptions.add(form);
			}
			reply(out, accepted ? "200 OK" : "403 Error invalid app_key", "text/plain", new byte[0]);
		} else if (path.matches("/[\\w-]+/cover\\.png") && new File(mFolder, path).isFile()) {
			reply(out, "200 OK", "image/png", Files.readAllBytes(new File(mFolder, path).toPath()));
		} else if (path.startsWith("/entitlements")) {
			String action = path.length() > "/entitlements/".length() ? path.substring("/entitlements/".length()) : form.get("do");
			entitlements(action == null ? "signin" : action, form, out);
		} else {
			reply(out, "404 Not Found", "text/plain", new byte[0]);
		}
	}

	/** The catalogue; issues an entitlement token or a subscription unlocks are listed free. */
	String content(Map<String, String> form) throws Exception {
		if (!appKeyOk(form)) {
			return new JSONObject().put("error", "Invalid app_key").toString();
		}
		if (blank(form, "uuid")) {
			return new JSONObject().put("error", "Invalid uuid").toString();
		}
		if (!TYPES.contains(form.get("type"))) {
			return new JSONObject().put("error", "Invalid device type").toString();
		}
		JSONArray categories = mConfig.getJSONArray("categories");
		String category = form.get("category") == null ? "" : form.get("category");
		boolean all = category.isEmpty() || category.equals(categories.getString(0)) || category.equalsIgnoreCase(mConfig.getString("categories_downloaded_title"));
		String entitled = "[]";
		String account = mTokens.get(form.get("entitlement_token"));
		if (account != null) {
			entitled = mConfig.getJSONObject("accounts").getJSONObject(account).getJSONArray("issues").toString();
		}
		boolean subscriber = false;
		synchronized (subscriptions) {
			for (Map<String, String> sub : subscriptions) {
				subscriber |= sub.get("uuid").equals(form.get("uuid"));
			}
		}
		JSONArray issues = new JSONArray();
		JSONArray catalogue = mConfig.getJSONArray("issues");
		for (int i = 0; i < catalogue.length(); i++) {
			JSONObject issue = new JSONObject(catalogue.getJSONObject(i).toString());
			if (all || category.equals(issue.optString("category"))) {
				if (subscriber || entitled.contains("\"" + issue.getString("identifier") + "\"")) {
					issue.put("is_free", true);
				}
				issue.put("formatted_file_size", (size(new File(mFolder, issue.getString("identifier"))) + 1023) / 1024 + " KB");
				issues.put(issue);
			}
		}
		return new JSONObject().put("issues", issues).put("durations", mConfig.getJSONArray("durations")).put("categories", categories)
				.put("categories_downloaded_title", mConfig.getString("categories_downloaded_title"))
				.put("support_email", mConfig.getString("support_email")).toString();
	}

	private void purchase(Map<String, String> form, OutputStream out) throws Exception {
		String error = !appKeyOk(form) ? "invalid app_key" : blank(form, "uuid") ? "invalid uuid" : !TYPES.contains(form.get("type")) ? "invalid type" : null;
		JSONObject issue = null;
		JSONArray issues = mConfig.getJSONArray("issues");
		for (int i = 0; i < issues.length(); i++) {
			if (issues.getJSONObject(i).getString("identifier").equals(form.get("id"))) {
				issue = issues.getJSONObject(i);
			}
		}
		if (error == null && issue == null) {
			error = "unknown issue";
		}
		if (error != null) {
			reply(out, "403 Error " + error, "text/plain", new byte[0]);
			return;
		}
		File zip = File.createTempFile("issue", ".zip");
		zip.delete();
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setIncludeRootFolder(false);
		if (issue.optBoolean("encrypted")) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
			parameters.setPassword(zipPassword());
		}
		new ZipFile(zip).addFolder(new File(mFolder, issue.getString("identifier")), parameters);
		byte[] bytes = Files.readAllBytes(zip.toPath());
		zip.delete();
		reply(out, "200 OK", "application/zip", bytes);
	}

	/** signin (form page on GET without credentials, JSON on POST), signin_error, signin_succeeded. */
	private void entitlements(String action, Map<String, String> form, OutputStream out) throws Exception {
		if (action.equals("signin") && form.containsKey("app_id")) {
			JSONObject account = mConfig.getJSONObject("accounts").optJSONObject(String.valueOf(form.get("username")));
			JSONObject answer = new JSONObject();
			if (account != null && account.getString("password").equals(form.get("password"))) {
				String token = UUID.randomUUID().toString();
				mTokens.put(token, form.get("username"));
				answer.put("token", token);
			} else {
				answer.put("error", "Wrong user name or password");
			}
			reply(out, "200 OK", "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			String page = action.equals("signin_succeeded") ? "<p>You are signed in.</p>"
					: action.equals("signin_error") ? "<p>Sign-in failed: " + form.get("error") + "</p>"
					: "<form method=\"get\"><input type=\"hidden\" name=\"do\" value=\"signin\">"
					+ "<input name=\"username\"><input name=\"password\" type=\"password\"><input type=\"submit\"></form>";
			reply(out, "200 OK", "text/html", ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
		}
	}

	private boolean appKeyOk(Map<String, String> form) throws Exception {
		return mConfig.getString("app_key").equals(form.get("app_key"));
	}

	private static boolean blank(Map<String, String> form, String key) {
		return form.get(key) == null || form.get(key).isEmpty();
	}

	private static long size(File f) {
		long total = f.isFile() ? f.length() : 0;
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				total += size(c);
			}
		}
		return total;
	}

	private static void reply(OutputStream out, String status, String type, byte[] body) throws IOException {
		// Every reply closes the connection, so each request needs a new connection, even from a
		// client that asks for keep-alive.
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int state = 0;
		int c;
		while (state < 4 && (c = in.read()) != -1) {
			head.write(c);
			state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
		}
		return head.toString("ISO-8859-1");
	}

	private static Map<String, String> parseForm(String encoded) throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : encoded.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
