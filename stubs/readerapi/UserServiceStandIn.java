/*
 * Stand-in for the user service at reader-api.example, which can't be had here:
 * a small HTTPS server answering the routes that com.valrovo.user calls, in the
 * form that client reads, on its own accounts, with the fields of the query and
 * of a form-encoded POST body. It keeps a log of the request lines it was sent.
 * Billing answers unpaid: accounts start with no credit and only giveCredit,
 * called by whoever started the stand-in, adds some.
 *
 * Run by hand: java -cp target/classes:<android-all jar> readerapi.UserServiceStandIn accounts.json keystore.p12 password [port]
 * accounts.json: {"accounts": [{"session": "s1", "email": "a@b.c", "password": "p", "name": "A",
 *                 "active": true}], "books": {"12": 300}}
 */
package readerapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserServiceStandIn {

	/** One account of the service. */
	public static final class Account {
		public String session, email, password, name, tell;
		public boolean active;
		public int credit;
		public boolean resetRequested;
		public final List<String> purchases = new ArrayList<>();
		public final List<String> reviews = new ArrayList<>();
		public final List<String> comments = new ArrayList<>();
	}

	private final Map<String, Account> accounts = new HashMap<>();
	private final Map<String, Integer> prices = new HashMap<>();
	/** Method and URI of each request, as a server's access log keeps them. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private final String keyStore, password;
	private HttpsServer server;

	/** keyStore: a PKCS12 file holding the server's key and certificate for reader-api.example. */
	public UserServiceStandIn(String config, String keyStore, String password) throws JSONException {
		this.keyStore = keyStore;
		this.password = password;
		JSONObject json = new JSONObject(config);
		JSONArray list = json.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject a = list.getJSONObject(i);
			Account account = new Account();
			account.session = a.getString("session");
			account.email = a.getString("email");
			account.password = a.getString("password");
			account.name = a.optString("name");
			account.active = a.optBoolean("active", true);
			accounts.put(account.session, account);
		}
		JSONObject books = json.optJSONObject("books");
		if (books != null) {
			for (Iterator<String> ids = books.keys(); ids.hasNext();) {
				String id = ids.next();
				prices.put(id, books.getInt(id));
			}
		}
	}

	public Account account(String session) {
		return accounts.get(session);
	}

	public synchronized void giveCredit(String session, int amount) {
		accounts.get(session).credit += amount;
	}

	public void start(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/index.php", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		String query = exchange.getRequestURI().getRawQuery();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String answer;
		try {
			answer = answer(q).toString();
		} catch (JSONException e) {
			answer = "{}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static JSONObject result(boolean ok, int errorCode) throws JSONException {
		JSONObject json = new JSONObject().put("result", ok);
		return ok ? json : json.put("error_code", errorCode);
	}

	private synchronized JSONObject answer(Map<String, String> q) throws JSONException {
		String route = String.valueOf(q.get("r"));
		if (route.equals("soap/resetPass")) {
			for (Account a : accounts.values()) {
				if (a.email.equalsIgnoreCase(q.get("email"))) {
					a.resetRequested = true;
					return result(true, 0);
				}
			}
			return result(false, 2);
		}
		Account a = accounts.get(q.get("session"));
		if (a == null)
			return result(false, 1);
		if (!a.active)
			return result(false, 3);
		switch (route) {
		case "soap/setuserinfo":
			a.name = q.get("name");
			a.tell = q.get("tell");
			return result(true, 0);
		case "soap/checkcredit":
			return result(true, 0).put("credit", a.credit);
		case "soap/buybook":
			Integer price = prices.get(q.get("bookId"));
			if (price == null)
				return result(false, 4);
			if (a.credit < price)
				return result(false, 2).put("credit", a.credit);
			a.credit -= price;
			a.purchases.add(q.get("bookId"));
			return result(true, 0).put("credit", a.credit);
		case "soap/changePass":
			if (!a.password.equals(q.get("oldPass")))
				return result(false, 2);
			a.password = q.get("newPass");
			return result(true, 0);
		case "soap/addreview":
			a.reviews.add(q.get("bookId") + ":" + q.get("rate") + ":" + q.get("review"));
			return result(true, 0);
		case "soap/addMessageComment":
			a.comments.add(q.get("messageId") + ":" + q.get("review") + ":" + q.get("deviceId"));
			return result(true, 0);
		default:
			return result(false, 2);
		}
	}

	public static void main(String[] args) throws Exception {
		String config = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		new UserServiceStandIn(config, args[1], args[2]).start(args.length > 3 ? Integer.parseInt(args[3]) : 443);
		System.out.println("user service stand-in listening");
	}
}
