// Stand-in for Google's ClientLogin and Calendar feed at https://www.google.com, on 127.0.0.1:443, with only what
// MailHandlerServlet calls: it issues a sign-in token for any Email and Passwd, and prints each event posted
// with such a token. Run by start.sh beside it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GoogleStandIn {
	private static final Set<String> tokens = new HashSet<String>();

	public static void main(String[] args) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(args[0]), args[1].toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, args[1].toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/accounts/ClientLogin", GoogleStandIn::clientLogin);
		server.createContext("/calendar/feeds/", GoogleStandIn::postEvent);
		server.start();
		System.out.println("Google stand-in listening on https://www.google.com (127.0.0.1:443)");
	}

	private static synchronized void clientLogin(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body(ex).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		if (form.getOrDefault("Email", "").isEmpty() || form.getOrDefault("Passwd", "").isEmpty()) {
			reply(ex, 403, "text/plain", "Error=BadAuthentication\n");
			return;
		}
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		// Returns one value as SID, LSID and Auth alike, unlike ClientLogin, which issued distinct
		// tokens.
		reply(ex, 200, "text/plain", "SID=" + token + "\nLSID=" + token + "\nAuth=" + token + "\n");
	}

	private static synchronized void postEvent(HttpExchange ex) throws IOException {
		String[] path = ex.getRequestURI().getPath().split("/");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("GoogleLogin auth=") || !tokens.contains(auth.substring(17))) {
			reply(ex, 401, "text/plain", "Token invalid\n");
		} else {
			String entry = body(ex);
			System.out.println("Event for " + path[3] + ":\n" + entry);
			// Echoes the posted entry back unchanged, whereas Google Calendar returned the stored
			// entry with server-assigned fields such as its id.
			reply(ex, 201, "application/atom+xml; charset=UTF-8", entry);
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), "UTF-8");
	}

	private static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
