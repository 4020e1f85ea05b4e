package com.outdoorapp.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the app's web server (www.outdoorapp.example and friends), for runs and tests only.
 * The app reaches it as an HTTP proxy (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=8089), so only the
 * path of a request counts, never its host. It keeps everything it is sent in memory and answers only
 * from that.
 * Run: main(port); tests: start(port) / stop().
 *
 * Protocol (JSON bodies; an error is a 4xx status with {"error": text}):
 *   POST /api/login       {"email" or "username","password"} -> user {"userId","username","email"}
 *   POST /api/register    {"email","password","username"}           -> user; POST /admin/users: the same
 *   GET  /DrawMediaObjectData.aspx?userID=N&size=Size97x97          -> the user's "avatar" (a media id), else a one-colour PNG
 *   POST /api/media?contentType=T[&youTubeId=Y]  body: bytes         -> {"id"}
 *   GET  /api/media/ID                   -> the bytes; YouTube media ("youtube" in its type): the YouTube id as text
 *   POST /api/trips?userId=N             trip                         -> {"serverId"} (serverId -1 = new, else stored under it)
 *   GET  /api/trips?userId=N             -> [trip without points/tracks]
 *   GET  /api/trips/ID  -> trip;  DELETE /api/trips/ID;  GET /api/trips/ID/secretlink -> {"link"}
 *     trip  = {"serverId","userId","name","description","summary","trailHead","timestamp","updated" (ms),"activity",
 *              "animalName","points":[point],"tracks":[{"name","description","positions":[[lat,lon,alt,timeMs,speed]]}]}
 *     point = {"name","description","lat","lon","alt"(optional),"timestamp","type","subType",
 *              "media"(optional): {"id","type","contentType","timestamp","youTubeId","author","copyright","size"}}
 *   GET  /api/messages?userId=N -> [message without "text"];  GET /api/messages/ID -> message
 *   POST /api/messages/ID/read {"read"};  DELETE /api/messages/ID
 *   POST /admin/messages {"userId","subject","from","text"[,"date"]} -> {"id"}
 *     message = {"id","userId","subject","from","date" (s since 1970),"read","text"}
 *   POST /admin/places {"name","region","country","lat","lon"}       (the gazetteer)
 *   GET  /api/geocode/reverse?lat=&lon= -> [place], nearest first (5 at most)
 *   GET  /api/geocode/forward?q=NAME    -> [place] whose name contains NAME (any case)
 *   POST /admin/weather {"place": name, "current": current, "forecast": [day]}
 *     current = {"condition" (0 clear, 1 partly cloudy, 2 cloudy, 3 rain, 4 storm, 5 snow, 6 fog, 7 windy),"temperature","heatIndex","humidity","dewPoint","windSpeed" (m/s, -1 light),
 *                "windDirection","windChill","pressure" (mmHg)}, each optional; temperatures in degrees C
 *     day = {"date": "yyyy-MM-dd","condition","high","low"}
 *   GET  /api/weather/current|forecast|location?lat=&lon= -> what is held for the nearest place with weather
 *   GET  /tiles/TYPE/Z/X/Y.png -> a 256x256 PNG of one colour (per TYPE)
 * New ids count up from 1000.
 */
public class OutdoorAppServer {
	private HttpServer server;
	private JSONObject db = new JSONObject();

	public static void main(String[] args) throws Exception {
		new OutdoorAppServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
	}

	public void start(int port) throws Exception {
		for (String k : new String[] {"users", "messages", "places"})
			db.put(k, new JSONArray());
		for (String k : new String[] {"trips", "media", "weather"})
			db.put(k, new JSONObject());
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::handle);
		server.start();
		System.out.println("Outdoor app server stand-in on port " + port);
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) {
		try {
			String m = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String[] p = path.substring(1).split("/");
			Object out = route(ex, m, p, q, body);
			if (out instanceof byte[]) send(ex, 200, ex.getResponseHeaders().getFirst("Content-Type"), (byte[]) out);
			else if (out != null) send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Fail f) {
			send(ex, f.code, "application/json", ("{\"error\":" + JSONObject.quote(f.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 400, "application/json", ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object route(HttpExchange ex, String m, String[] p, Map<String, String> q, byte[] body) throws Exception {
		String key = m + " " + p[0] + (p.length > 1 ? "/" + p[1] : "");
		JSONObject in = body.length > 0 && !key.endsWith("media") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
		switch (key) {
		case "POST api/login":
			for (JSONObject u : list("users"))
				if ((in.optString("email").equalsIgnoreCase(u.getString("email")) || in.optString("username").equals(u.optString("username")))
						&& in.optString("password").equals(u.getString("password")))
					return publicUser(u);
			throw new Fail(401, "Wrong e-mail or password");
		case "POST api/register":
		case "POST admin/users":
			for (JSONObject u : list("users"))
				if (in.getString("email").equalsIgnoreCase(u.getString("email"))) throw new Fail(409, "This e-mail is already registered");
			in.put("userId", Integer.parseInt(nextId()));
			if (!in.has("username")) in.put("username", in.getString("email"));
			db.getJSONArray("users").put(in);
			return publicUser(in);
		case "GET DrawMediaObjectData.aspx":
			JSONObject user = user(q.get("userID"));
			if (user.has("avatar")) return media(ex, user.getString("avatar"));
			String[] wh = q.getOrDefault("size", "Size97x97").replaceAll("[^0-9x]", "").split("x");
			return png(ex, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), user.getString("email"));
		case "POST api/media":
			return new JSONObject().put("id", Integer.parseInt(putMedia(body, q.get("contentType"), q.get("youTubeId"))));
		case "GET api/media":
			return media(ex, p[2]);
		case "POST api/trips":
			user(q.get("userId"));
			String id = in.optInt("serverId", -1) == -1 ? nextId() : String.valueOf(in.getInt("serverId"));
			in.put("serverId", Integer.parseInt(id)).put("userId", Integer.parseInt(q.get("userId")));
			in.put("updated", System.currentTimeMillis());
			db.getJSONObject("trips").put(id, in);
			return new JSONObject().put("serverId", in.get("serverId"));
		case "GET api/trips":
			if (p.length > 2) {
				JSONObject t = trip(p[2]);
				if (p.length > 3 && "secretlink".equals(p[3])) {
					if (!t.has("secret")) t.put("secret", UUID.randomUUID().toString());
					return new JSONObject().put("link", "http://" + ex.getRequestHeaders().getFirst("Host") + "/shared/" + t.getString("secret"));
				}
				return t;
			}
			JSONArray res = new JSONArray();
			for (String k : keys("trips")) {
				JSONObject t = new JSONObject(trip(k).toString());
				if (q.get("userId").equals(t.get("userId").toString())) {
					t.remove("points");
					t.remove("tracks");
					res.put(t);
				}
			}
			return res;
		case "DELETE api/trips":
			trip(p[2]);
			db.getJSONObject("trips").remove(p[2]);
			return new JSONObject();
		case "GET api/messages":
			if (p.length > 2) return message(p[2]);
			user(q.get("userId"));
			res = new JSONArray();
			for (JSONObject msg : list("messages"))
				if (q.get("userId").equals(msg.get("userId").toString())) res.put(new JSONObject(msg.toString()).put("text", JSONObject.NULL));
			return res;
		case "POST api/messages":
			return message(p[2]).put("read", in.getBoolean("read"));
		case "DELETE api/messages":
			db.getJSONArray("messages").remove(list("messages").indexOf(message(p[2])));
			return new JSONObject();
		case "POST admin/messages":
			in.put("id", Integer.parseInt(nextId())).put("read", false);
			if (!in.has("date")) in.put("date", System.currentTimeMillis() / 1000);
			db.getJSONArray("messages").put(in);
			return new JSONObject().put("id", in.get("id"));
		case "POST admin/places":
			db.getJSONArray("places").put(in);
			return new JSONObject();
		case "GET api/geocode":
			res = new JSONArray();
			if ("forward".equals(p[2])) {
				for (JSONObject pl : list("places"))
					if (pl.getString("name").toLowerCase().contains(q.getOrDefault("q", "").toLowerCase())) res.put(pl);
				return res;
			}
			java.util.List<JSONObject> pls = list("places");
			double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
			pls.sort((a, b) -> Double.compare(dist(a, lat, lon), dist(b, lat, lon)));
			for (int i = 0; i < pls.size() && i < 5; i++) res.put(pls.get(i));
			return res;
		case "POST admin/weather":
			db.getJSONObject("weather").put(in.getString("place"), in);
			return new JSONObject();
		case "GET api/weather":
			JSONObject best = null;
			lat = Double.parseDouble(q.get("lat"));
			lon = Double.parseDouble(q.get("lon"));
			for (JSONObject pl : list("places"))
				if (db.getJSONObject("weather").has(pl.getString("name")) && (best == null || dist(pl, lat, lon) < dist(best, lat, lon))) best = pl;
			if (best == null) throw new Fail(404, "No weather held near this position");
			JSONObject w = db.getJSONObject("weather").getJSONObject(best.getString("name"));
			return "location".equals(p[2]) ? best : w.get(p[2]);
		default:
			if ("GET".equals(m) && p[0].equals("tiles") && p.length == 5) return png(ex, 256, 256, p[1]);
			throw new Fail(404, "Not found: " + m + " /" + String.join("/", p));
		}
	}

	private static class Fail extends Exception {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private java.util.List<JSONObject> list(String name) throws Exception {
		java.util.List<JSONObject> l = new java.util.ArrayList<>();
		JSONArray a = db.getJSONArray(name);
		for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
		return l;
	}

	private java.util.List<String> keys(String name) throws Exception {
		java.util.List<String> l = new java.util.ArrayList<>();
		db.getJSONObject(name).keys().forEachRemaining(l::add);
		return l;
	}

	private String nextId() throws Exception {
		db.put("nextId", db.optInt("nextId", 1000) + 1);
		return String.valueOf(db.getInt("nextId") - 1);
	}

	private static JSONObject publicUser(JSONObject u) throws Exception {
		return new JSONObject().put("userId", u.get("userId")).put("username", u.get("username")).put("email", u.get("email"));
	}

	private JSONObject user(String id) throws Exception {
		for (JSONObject u : list("users"))
			if (u.get("userId").toString().equals(id)) return u;
		throw new Fail(404, "Unknown user");
	}

	private JSONObject trip(String id) throws Exception {
		JSONObject t = db.getJSONObject("trips").optJSONObject(id);
		if (t == null) throw new Fail(404, "No such trip");
		return t;
	}

	private JSONObject message(String id) throws Exception {
		for (JSONObject msg : list("messages"))
			if (msg.get("id").toString().equals(id)) return msg;
		throw new Fail(404, "No such message");
	}

	private String putMedia(byte[] data, String type, String youTubeId) throws Exception {
		String id = nextId();
		db.getJSONObject("media").put(id, new JSONObject().put("contentType", type == null ? "application/octet-stream" : type)
				.put("data", Base64.getEncoder().encodeToString(data)).put("youTubeId", youTubeId == null ? JSONObject.NULL : youTubeId));
		return id;
	}

	private Object media(HttpExchange ex, String id) throws Exception {
		JSONObject md = db.getJSONObject("media").optJSONObject(id);
		if (md == null) throw new Fail(404, "No such media");
		if (md.getString("contentType").toLowerCase().contains("youtube")) {
			ex.getResponseHeaders().set("Content-Type", "text/plain");
			return md.optString("youTubeId").getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", md.getString("contentType"));
		return Base64.getDecoder().decode(md.getString("data"));
	}

	private static byte[] png(HttpExchange ex, int w, int h, String seed) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((seed.hashCode() & 0xff) / 255f, 0.35f, 0.9f);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		return out.toByteArray();
	}

	private static double dist(JSONObject place, double lat, double lon) {
		double dy = place.optDouble("lat") - lat, dx = (place.optDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
		return dx * dx + dy * dy;
	}

	private static Map<String, String> query(String raw) throws Exception {
		Map<String, String> q = new HashMap<>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
			}
		return q;
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) {
		try (OutputStream os = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
			ex.sendResponseHeaders(code, data.length);
			os.write(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
