package de.fenneza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.fenneza.FenneZa;
import de.fenneza.api.exceptions.ApiException;
import de.fenneza.api.exceptions.UserNotFoundException;
import de.fenneza.api.model.ApiFailureMessage;
import de.fenneza.api.model.Picture;
import de.fenneza.api.model.User;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stand-in for the FenneZa web API, which can't be reached from here. It serves on loopback
 * exactly the calls the app makes (the OAuth password grant, a user's profile, the home and
 * user timelines and the picture images) and computes every answer from the users, pictures
 * and tokens it holds. Its caller gives it the registered client, the users and their pictures.
 */
public class FenneZaApiServer {

	private static final int TOKEN_LIFETIME_SECONDS = 3600;
	private static final Map<String, Integer> IMAGE_SIZES = new HashMap<String, Integer>();

	static {
		IMAGE_SIZES.put("s", 16);
		IMAGE_SIZES.put("m", 64);
		IMAGE_SIZES.put("l", 128);
	}

	private final HttpServer server;
	private final String clientId;
	private final String clientSecret;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final List<Picture> pictures = new ArrayList<Picture>();
	private final Set<Integer> droppedImages = new HashSet<Integer>();

	/**
	 * Serves on 127.0.0.1 at the given port, for the one client with this id and secret.
	 */
	public FenneZaApiServer(int port, String clientId, String clientSecret) throws IOException {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// an exception leaves the exchange unfinished, and the server drops the connection
				serve(exchange);
				exchange.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized User addUser(String login, String password, String name, String firstName, int level) {
		User user = new User();
		user.login = login;
		user.name = name;
		user.firstName = firstName;
		user.level = level;
		users.put(login, user);
		passwords.put(login, password);
		return user;
	}

	/**
	 * Adds a picture of the given user, taken and uploaded now; an expired picture's images are
	 * gone.
	 */
	public synchronized Picture addPicture(String login, int id, boolean largeImageAvailable, boolean expired) {
		Picture picture = new Picture();
		picture.id = id;
		picture.user = users.get(login);
		picture.createdOn = new DateTime(DateTimeZone.UTC);
		picture.takenOn = picture.createdOn;
		picture.day = picture.createdOn.toLocalDate();
		picture.largeImageAvailable = largeImageAvailable;
		picture.expired = expired;
		pictures.add(picture);
		return picture;
	}

	/**
	 * The connection drops halfway through the next download of this picture's image.
	 */
	public synchronized void dropNextImage(int id) {
		droppedImages.add(id);
	}

	private synchronized void serve(HttpExchange exchange) throws IOException {
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/oauth/token.json")) {
			// the password grant comes as a form in the POST body (RFC 6749, 4.3.2)
			grantToken(exchange, parseQuery(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
			return;
		}
		String login = accessTokens.get(bearerToken(exchange));
		if (login == null) {
			sendError(exchange, 401, "invalid_token", "Invalid access token: " + bearerToken(exchange));
		} else if (path.equals("/api/users/show.json")) {
			User user = users.get(query.get("login"));
			if (user == null) {
				sendFailure(exchange, new UserNotFoundException());
			} else {
				sendJson(exchange, 200, user);
			}
		} else if (path.equals("/api/statuses/home_timeline.json")) {
			sendJson(exchange, 200, timeline(null, sinceId(query)));
		} else if (path.equals("/api/statuses/user_timeline.json")) {
			sendJson(exchange, 200, timeline(query.get("login"), sinceId(query)));
		} else if (path.matches("/api/images/[sml]/\\d+\\.jpg")) {
			String[] parts = path.split("/");
			sendImage(exchange, parts[3], Integer.parseInt(parts[4].replace(".jpg", "")));
		} else {
			sendError(exchange, 404, "not_found", "No such resource: " + path);
		}
	}

	private void grantToken(HttpExchange exchange, Map<String, String> query) throws IOException {
		String username = query.get("username");
		if (!"password".equals(query.get("grant_type"))) {
			sendError(exchange, 400, "unsupported_grant_type", "Unsupported grant type: " + query.get("grant_type"));
		} else if (!clientId.equals(query.get("client_id"))) {
			sendError(exchange, 401, "invalid_client", "No client with requested id: " + query.get("client_id"));
		} else if (!clientSecret.equals(query.get("client_secret"))) {
			sendError(exchange, 401, "invalid_client", "Bad client credentials");
		} else if (username == null || !passwords.containsKey(username) || !passwords.get(username).equals(query.get("password"))) {
			sendError(exchange, 400, "invalid_grant", "Bad credentials");
		} else {
			String accessToken = UUID.randomUUID().toString();
			accessTokens.put(accessToken, username);
			Map<String, Object> body = new LinkedHashMap<String, Object>();
			body.put("access_token", accessToken);
			body.put("token_type", "bearer");
			body.put("expires_in", TOKEN_LIFETIME_SECONDS);
			body.put("refresh_token", UUID.randomUUID().toString());
			sendJson(exchange, 200, body);
		}
	}

	/**
	 * The pictures above sinceId, of one user or of all when login is null, newest first.
	 */
	private List<Picture> timeline(String login, int sinceId) {
		List<Picture> rv = new ArrayList<Picture>();
		for (Picture picture : pictures) {
			if (picture.id > sinceId && (login == null || picture.user.login.equals(login))) {
				rv.add(picture);
			}
		}
		Collections.sort(rv, new Comparator<Picture>() {
			@Override
			public int compare(Picture a, Picture b) {
				return b.id.compareTo(a.id);
			}
		});
		return rv;
	}

	private void sendImage(HttpExchange exchange, String size, int id) throws IOException {
		for (Picture picture : pictures) {
			if (picture.id == id && !picture.expired && (picture.largeImageAvailable || !size.equals("l"))) {
				int side = IMAGE_SIZES.get(size);
				BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
				// each picture in a colour of its own
				int rgb = Color.HSBtoRGB(id * 0.17f, 0.8f, 0.9f);
				for (int x = 0; x < side; x++) {
					for (int y = 0; y < side; y++) {
						image.setRGB(x, y, rgb);
					}
				}
				ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
				ImageIO.write(image, "jpg", jpeg);
				if (droppedImages.remove(id)) {
					exchange.sendResponseHeaders(200, 0);
					exchange.getResponseBody().write(jpeg.toByteArray(), 0, jpeg.size() / 2);
					exchange.getResponseBody().flush();
					throw new IOException("Connection dropped");
				}
				send(exchange, 200, "image/jpeg", jpeg.toByteArray());
				return;
			}
		}
		sendError(exchange, 404, "not_found", "No image " + size + " of picture " + id);
	}

	private String bearerToken(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
	}

	private int sinceId(Map<String, String> query) {
		return query.containsKey("since_id") ? Integer.parseInt(query.get("since_id")) : -1;
	}

	private Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	private void sendFailure(HttpExchange exchange, ApiException exception) throws IOException {
		ApiFailureMessage failure = new ApiFailureMessage();
		failure.status = exception.status;
		failure.message = exception.getMessage();
		sendJson(exchange, exception.status, failure);
	}

	private void sendError(HttpExchange exchange, int status, String error, String description) throws IOException {
		Map<String, String> body = new LinkedHashMap<String, String>();
		body.put("error", error);
		body.put("error_description", description);
		sendJson(exchange, status, body);
	}

	private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
		send(exchange, status, "application/json", FenneZa.objectMapper.writeValueAsBytes(body));
	}

	private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

}
