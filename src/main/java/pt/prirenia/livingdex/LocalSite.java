/*
 * Serves one HTML page, a JSON state document and a fixed set of PNG images over an HTTP server
 * bound only to 127.0.0.1. start loads the page, builds the allowed image paths from
 * Karps.ENTRIES, binds the first free port from 8766 to 8785, and hands every request to handle on
 * a two-thread pool. url gives the page address with a random token in its fragment, and
 * /api/state answers only requests that present that token in the X-LivingDex-Token header. update
 * and offline swap in a whole new Content holding plain and gzip bytes built in advance, so a
 * request only has to pick one. Images are read from resources on first request and cached.
 */
package pt.prirenia.livingdex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public final class LocalSite {
	/**
	 * start fails if the distinct image paths from Karps.ENTRIES exceed this, which also caps how
	 * many entries the image cache can hold.
	 */
	private static final int MAX_ASSETS = 124;
	private volatile HttpServer server;
	/**
	 * Two random UUID strings joined give a 72-character token; it leaves this class only through
	 * url and is compared exactly against the request header.
	 */
	private final String token = UUID.randomUUID().toString() + UUID.randomUUID();
	/**
	 * Volatile and replaced whole, never changed in place, so handler threads read either the old
	 * or the new document without locking; it starts as the minimal offline document.
	 */
	private volatile Content state = content("{\"online\":false}");
	/**
	 * Written in start before the server begins accepting requests; handlers only read it.
	 */
	private Content page;
	/**
	 * Whitelist of request paths that may reach asset, so no other path is ever turned into a
	 * resource name.
	 */
	private Set<String> assetPaths = Set.of();
	private final Map<String, byte[]> assets = new ConcurrentHashMap<>();

	private record Content(String text, byte[] plain, byte[] gzip) {
	}

	/**
	 * Synchronized with the null check so repeat calls do nothing; if loading the page or binding
	 * fails, server stays null and urlSafe reports the failure instead of a URL.
	 */
	synchronized void start() throws IOException {
		if (server != null) return;
		try (var input = LocalSite.class.getResourceAsStream("/livingdex/index.html")) {
			if (input == null) throw new IOException("Página em falta.");
			page = content(new String(input.readAllBytes(), StandardCharsets.UTF_8));
		}
		var paths = new HashSet<String>();
		for (var entry : Karps.ENTRIES) {
			var path = "/karps/assets/" + entry.id() + ".png";
			// Each id must be lowercase letters, digits or hyphens, so every whitelisted path
			// names exactly one PNG resource; one bad id fails the whole start.
			if (!path.matches("/karps/assets/[a-z0-9-]+\\.png")) throw new IOException("Nome de imagem inválido.");
			paths.add(path);
		}
		if (paths.size() > MAX_ASSETS) throw new IOException("Demasiadas imagens na coleção de Karps.");
		assetPaths = Set.copyOf(paths);

		HttpServer created = null;
		// Only BindException moves on to the next port; any other IOException ends start, and
		// after 20 failed ports the loop leaves created null.
		for (int port = 8766; port < 8786; port++) {
			try {
				created = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
				break;
			} catch (BindException ignored) {
			}
		}
		if (created == null) throw new IOException("Não há uma porta disponível entre 8766 e 8785.");
		created.createContext("/", this::handle);
		// Two fixed daemon threads with 32 queued exchanges; when the queue is full,
		// CallerRunsPolicy runs the exchange on the submitting server thread instead of dropping
		// it, and the daemon flag keeps the pool from holding the JVM open.
		created.setExecutor(new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue<>(32),
				runnable -> {
					var thread = new Thread(runnable, "LivingDex Site");
					thread.setDaemon(true);
					return thread;
				},
				new ThreadPoolExecutor.CallerRunsPolicy()));
		created.start();
		// Set only after the server is running, so url and urlSafe see either null or a live
		// server.
		server = created;
	}

	URI url() {
		// Needs a successful start, since a null server throws here; the token rides in the
		// fragment, which browsers keep out of the request line.
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/#" + token);
	}

	String urlSafe() {
		return server == null ? "Não foi possível iniciar o site local." : url().toString();
	}

	void update(String value) {
		// An unchanged text keeps the existing Content and skips the gzip rebuild.
		if (!state.text().equals(value)) state = content(value);
	}

	/**
	 * Rewrites the current state as offline: drops message fields and keeps only the player whose
	 * uuid equals the top-level uuid, marked offline. With
	 * {"uuid":"a","players":[{"uuid":"a"},{"uuid":"b"}]} the players become
	 * [{"uuid":"a","online":false}]; with no top-level uuid the array is empty, and any shape or
	 * parse error falls back to the minimal document.
	 */
	void offline() {
		try {
			var json = JsonParser.parseString(state.text()).getAsJsonObject();
			json.addProperty("online", false);
			json.remove("message");
			json.remove("messageKey");
			var players = new JsonArray();
			if (json.has("players")) {
				for (var element : json.getAsJsonArray("players")) {
					var player = element.getAsJsonObject();
					if (json.has("uuid") && player.has("uuid") && player.get("uuid").equals(json.get("uuid"))) {
						player.addProperty("online", false);
						players.add(player);
					}
				}
			}
			json.add("players", players);
			update(json.toString());
		} catch (RuntimeException ignored) {
			update("{\"online\":false}");
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			exchange.getResponseHeaders().set("Cache-Control", "private, no-store");
			exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
			exchange.getResponseHeaders().set("Referrer-Policy", "no-referrer");
			var host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
			if (!host.equals(exchange.getRequestHeaders().getFirst("Host"))) {
				reply(exchange, 403, "text/plain", "Host inválido".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!"GET".equals(exchange.getRequestMethod())) {
				reply(exchange, 405, "text/plain", new byte[0]);
				return;
			}
			var path = exchange.getRequestURI().getPath();
			if (path.equals("/api/state")) {
				// A missing header gives null, which never equals the token, so it gets 403.
				if (!token.equals(exchange.getRequestHeaders().getFirst("X-LivingDex-Token"))) {
					reply(exchange, 403, "text/plain", new byte[0]);
				} else replyContent(exchange, "application/json; charset=utf-8", state);
			} else if (path.equals("/")) {
				replyContent(exchange, "text/html; charset=utf-8", page);
			} else if (assetPaths.contains(path)) {
				var bytes = asset(path);
				if (bytes == null) reply(exchange, 404, "text/plain", new byte[0]);
				else {
					// Replaces the no-store set above, since whitelisted images are served with a
					// long immutable cache lifetime.
					exchange.getResponseHeaders().set("Cache-Control", "public, max-age=31536000, immutable");
					reply(exchange, 200, "image/png", bytes);
				}
			} else reply(exchange, 404, "text/plain", new byte[0]);
		} finally {
			exchange.close();
		}
	}

	/**
	 * A lock-free read first, then a second read under the lock, so concurrent first requests for
	 * one image read the resource only once; a missing resource is not cached and yields null,
	 * which becomes a 404.
	 */
	private byte[] asset(String path) throws IOException {
		var bytes = assets.get(path);
		if (bytes != null) return bytes;
		synchronized (assets) {
			bytes = assets.get(path);
			if (bytes != null) return bytes;
			try (var input = LocalSite.class.getResourceAsStream("/livingdex" + path)) {
				if (input == null) return null;
				bytes = input.readAllBytes();
				assets.put(path, bytes);
				return bytes;
			}
		}
	}

	/**
	 * Compresses once when the text is built, so requests never gzip; the IOException is wrapped
	 * so the field initializer and update need no throws clause.
	 */
	private static Content content(String text) {
		var plain = text.getBytes(StandardCharsets.UTF_8);
		var bytes = new ByteArrayOutputStream();
		try (var gzip = new GZIPOutputStream(bytes)) {
			gzip.write(plain);
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
		return new Content(text, plain, bytes.toByteArray());
	}

	/**
	 * Scans every Accept-Encoding header and comma-separated coding; an explicit gzip entry
	 * decides at once, otherwise the last "*" entry decides, and no match means plain. "br,
	 * gzip;q=0" gives false, "*;q=0.5" gives true, and "gzip;q=x" gives false because an
	 * unparsable q counts as 0.
	 */
	private static boolean acceptsGzip(HttpExchange exchange) {
		var wildcard = false;
		for (var header : exchange.getRequestHeaders().getOrDefault("Accept-Encoding", List.of())) {
			for (var part : header.split(",")) {
				var fields = part.trim().toLowerCase(Locale.ROOT).split(";", -1);
				var coding = fields[0].trim();
				var quality = 1.0;
				for (var index = 1; index < fields.length; index++) {
					var field = fields[index].trim();
					if (field.startsWith("q=")) try {
						quality = Double.parseDouble(field.substring(2).trim());
					} catch (NumberFormatException exception) {
						quality = 0;
					}
				}
				// Only a quality in (0, 1] allows a coding; q=0 and values above 1 both refuse it.
				var allowed = quality > 0 && quality <= 1;
				if (coding.equals("gzip")) return allowed;
				if (coding.equals("*")) wildcard = allowed;
			}
		}
		return wildcard;
	}

	private static void replyContent(HttpExchange exchange, String type, Content content) throws IOException {
		// The body depends on Accept-Encoding, so caches must key on it.
		exchange.getResponseHeaders().set("Vary", "Accept-Encoding");
		var gzip = acceptsGzip(exchange);
		if (gzip) exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		reply(exchange, 200, type, gzip ? content.gzip() : content.plain());
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		// The length is the exact byte count; for the empty error bodies a length of 0 makes
		// HttpServer use chunked encoding with no data.
		exchange.sendResponseHeaders(status, bytes.length);
		try (var output = exchange.getResponseBody()) {
			output.write(bytes);
		}
	}
}
