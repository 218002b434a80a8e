/*
 * Stand-in for two outside web services that the app reaches over HTTPS and that can't be had here:
 * Google's geocoding web service (maps.googleapis.com/maps/api/geocode/json) and the Parse cloud
 * function userLocationUpdate (api.parse.com/1/functions/userLocationUpdate). Each runs as a small
 * server on loopback, the geocoder answering from the places in stubs/places.csv, and
 * http-request's ConnectionFactory routes the two hosts to them; the app's URLs stay as they are.
 */
package standin;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebServices {
    /** How far from a place a point may lie and still be geocoded to it. */
    public static final double NEAR_KM = 25;

    private final List<String[]> places = new ArrayList<String[]>();
    private final String appId;
    private final String restKey;
    private final HttpServer geocoder;
    private final HttpServer parse;
    /** Each exchange, "server request -> status answer", in order. */
    public final List<String> exchanges = Collections.synchronizedList(new ArrayList<String>());
    /** The latest place uploaded for each user, keyed by the user's JSON. */
    public final Map<String, String> userPlaces = new ConcurrentHashMap<String, String>();

    /** Starts both servers; the Parse one accepts only this application id and REST key. */
    public static WebServices start(String appId, String restKey) throws IOException {
        final WebServices services = new WebServices(appId, restKey);
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                return (HttpURLConnection) services.route(url).openConnection();
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return (HttpURLConnection) services.route(url).openConnection(proxy);
            }
        });
        return services;
    }

    private WebServices(String appId, String restKey) throws IOException {
        this.appId = appId;
        this.restKey = restKey;
        for (String line : Files.readAllLines(Paths.get("stubs", "places.csv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                places.add(line.split(";", -1));
            }
        }
        geocoder = serve("/maps/api/geocode/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, "geocoder", "", 200, geocode(exchange.getRequestURI().getRawQuery()));
            }
        });
        parse = serve("/1/functions/userLocationUpdate", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                userLocationUpdate(exchange);
            }
        });
    }

    public void stop() {
        geocoder.stop(0);
        parse.stop(0);
    }

    private URL route(URL url) throws IOException {
        HttpServer server = url.getHost().equals("maps.googleapis.com") ? geocoder
                : url.getHost().equals("api.parse.com") ? parse : null;
        // Both hosts are reached over plain HTTP on loopback rather than HTTPS, and any other host
        // keeps its URL unchanged.
        return server == null ? url : new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile());
    }

    private static HttpServer serve(String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, handler);
        server.start();
        return server;
    }

    private void answer(HttpExchange exchange, String server, String asked, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchanges.add(server + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + asked + " -> " + status + " " + body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers ?latlng=LAT,LNG with the nearest place within NEAR_KM, ?address=PLZ,TOWN,COUNTRY with the matching place. */
    private JsonObject geocode(String rawQuery) throws IOException {
        String latlng = null;
        String address = null;
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            String[] keyValue = pair.split("=", 2);
            String value = keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8");
            if (keyValue[0].equals("latlng")) {
                latlng = value;
            } else if (keyValue[0].equals("address")) {
                address = value;
            }
        }
        String[] found = null;
        if (latlng != null) {
            String[] point = latlng.split(",");
            double lat = Double.parseDouble(point[0]);
            double lng = Double.parseDouble(point[1]);
            // Reverse lookup gives at most one place, the nearest within NEAR_KM, whereas the real
            // geocoder answers for points anywhere and can list several results.
            double nearest = NEAR_KM;
            for (String[] place : places) {
                double km = distanceKm(lat, lng, Double.parseDouble(place[4]), Double.parseDouble(place[5]));
                if (km <= nearest) {
                    nearest = km;
                    found = place;
                }
            }
        } else if (address != null) {
            String[] parts = address.split(",", -1);
            for (String[] place : places) {
                // Only an address of exactly three comma-separated parts can match, and its first
                // part is never compared. The town must equal column 0 or 2 and the country column
                // 3, ignoring case, whereas the real geocoder takes free-form addresses.
                if (parts.length == 3 && (parts[1].equalsIgnoreCase(place[0]) || parts[1].equalsIgnoreCase(place[2]))
                        && parts[2].equalsIgnoreCase(place[3])) {
                    found = place;
                    break;
                }
            }
        }
        JsonObject body = new JsonObject();
        JsonArray results = new JsonArray();
        body.addProperty("status", latlng == null && address == null ? "INVALID_REQUEST" : found == null ? "ZERO_RESULTS" : "OK");
        body.add("results", results);
        if (found != null) {
            JsonArray components = new JsonArray();
            // Only these four component types come back, each with the same text as long and short
            // name, and without the formatted_address or place_id that the real service sends.
            String[] types = {"locality", "administrative_area_level_2", "administrative_area_level_1", "country"};
            for (int i = 0; i < types.length; i++) {
                if (!found[i].isEmpty()) {
                    JsonObject component = new JsonObject();
                    component.addProperty("long_name", found[i]);
                    component.addProperty("short_name", found[i]);
                    JsonArray componentTypes = new JsonArray();
                    componentTypes.add(types[i]);
                    componentTypes.add("political");
                    component.add("types", componentTypes);
                    components.add(component);
                }
            }
            JsonObject location = new JsonObject();
            location.addProperty("lat", Double.parseDouble(found[4]));
            location.addProperty("lng", Double.parseDouble(found[5]));
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            JsonObject result = new JsonObject();
            result.add("address_components", components);
            result.add("geometry", geometry);
            results.add(result);
        }
        return body;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Keeps the user's latest place when the keys and the body are right. */
    private void userLocationUpdate(HttpExchange exchange) throws IOException {
        String asked = " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only the two key headers and the body fields are checked, and no cloud code runs: a
        // valid body is echoed back as the result and its place is stored.
        if (!appId.equals(exchange.getRequestHeaders().getFirst("X-Parse-Application-Id"))
                || !restKey.equals(exchange.getRequestHeaders().getFirst("X-Parse-REST-API-Key"))) {
            answer(exchange, "parse", asked, 401, error(0, "unauthorized"));
            return;
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(asked).getAsJsonObject();
        } catch (RuntimeException e) {
            answer(exchange, "parse", asked, 400, error(107, "invalid JSON"));
            return;
        }
        JsonElement location = body.get("location");
        JsonElement geopoint = body.get("geopoint");
        JsonElement user = body.get("user");
        boolean isGeoPoint = geopoint != null && geopoint.isJsonObject()
                && "GeoPoint".equals(string(geopoint.getAsJsonObject().get("__type")))
                && isNumber(geopoint.getAsJsonObject().get("latitude"))
                && isNumber(geopoint.getAsJsonObject().get("longitude"));
        if (string(location) == null || !isGeoPoint || user == null || !user.isJsonObject()) {
            answer(exchange, "parse", asked, 400, error(141, "location, geopoint and user are required"));
            return;
        }
        userPlaces.put(user.toString(), location.getAsString());
        JsonObject result = new JsonObject();
        result.add("user", user);
        result.add("location", location);
        result.add("geopoint", geopoint);
        JsonObject answer = new JsonObject();
        answer.add("result", result);
        answer(exchange, "parse", asked, 200, answer);
    }

    private static String string(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() ? element.getAsString() : null;
    }

    private static boolean isNumber(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber();
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("error", message);
        return error;
    }
}
