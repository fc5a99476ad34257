// Stand-in for the OpenWeatherMap forecast service, which can't be reached here.
package org.openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in for the OpenWeatherMap 5-day / 3-hour forecast service (GET /data/2.5/forecast), which
 * can't be reached here. It answers q=<city> (case-insensitive, ",country" ignored) or lat/lon (the
 * nearest city) from forecasts.csv beside this class, with entry times counted from now; an unknown
 * city gets OpenWeatherMap's 404 body. Clients keep the real address and reach this server as their
 * HTTP proxy, so requests may carry an absolute URI; only its path and query are used.
 */
public class WeatherServer {

    /** City name to its rows: city, lat, lon, code, temp, wind, pressure, humidity, icon, description. */
    private static Map<String, List<String[]>> loadCities() throws IOException {
        InputStream csv = WeatherServer.class.getResourceAsStream("forecasts.csv");
        if (csv == null) throw new IOException("forecasts.csv not found beside WeatherServer");
        Map<String, List<String[]>> cities = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(csv, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] row = line.trim().split("\\s*,\\s*", 10);
                cities.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row);
            }
        }
        return cities;
    }

    /** Starts the server on the port (0 = any free one); read getAddress().getPort(), stop() when done. */
    public static HttpServer start(int port) throws IOException {
        Map<String, List<String[]>> cities = loadCities();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/forecast", exchange -> handle(exchange, cities));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Map<String, List<String[]>> cities) throws IOException {
        // The appid, units and cnt parameters are ignored here. The real service rejects a missing
        // key with 401, converts temperatures by units and limits entries by cnt.
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        int status = 200;
        String city = null, body;
        try {
            if (query.containsKey("q")) {
                String name = query.get("q").split(",", 2)[0].trim();
                for (String known : cities.keySet()) if (known.equalsIgnoreCase(name)) city = known;
            } else {
                double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
                double best = Double.MAX_VALUE;
                for (Map.Entry<String, List<String[]>> e : cities.entrySet()) {
                    double dLat = Double.parseDouble(e.getValue().get(0)[1]) - lat;
                    double dLon = (Double.parseDouble(e.getValue().get(0)[2]) - lon) * Math.cos(Math.toRadians(lat));
                    if (dLat * dLat + dLon * dLon < best) { best = dLat * dLat + dLon * dLon; city = e.getKey(); }
                }
            }
            body = city != null ? forecast(cities.get(city)) : "{\"cod\":\"404\",\"message\":\"city not found\"}";
            if (city == null) status = 404;
        } catch (NullPointerException | NumberFormatException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The city's rows as an OpenWeatherMap forecast, 3 hours apart from the next 3-hour mark. */
    private static String forecast(List<String[]> rows) {
        long first = (System.currentTimeMillis() / 1000 / 10800 + 1) * 10800;
        SimpleDateFormat dtTxt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dtTxt.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder json = new StringBuilder("{\"cod\":\"200\",\"message\":0,\"cnt\":").append(rows.size())
                .append(",\"list\":[");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            long dt = first + i * 10800L;
            json.append(i > 0 ? "," : "").append("{\"dt\":").append(dt)
                    .append(",\"main\":{\"temp\":").append(r[4]).append(",\"pressure\":").append(r[6])
                    .append(",\"humidity\":").append(r[7]).append("},\"weather\":[{\"id\":").append(r[3])
                    .append(",\"description\":").append(quote(r[9])).append(",\"icon\":").append(quote(r[8]))
                    .append("}],\"wind\":{\"speed\":").append(r[5]).append("},\"dt_txt\":")
                    .append(quote(dtTxt.format(new Date(dt * 1000)))).append('}');
        }
        String[] c = rows.get(0);
        // The country is always RU here, while the real service reports the found city's own
        // country.
        return json.append("],\"city\":{\"name\":").append(quote(c[0])).append(",\"coord\":{\"lat\":").append(c[1])
                .append(",\"lon\":").append(c[2]).append("},\"country\":\"RU\"}}").toString();
    }

    private static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("OpenWeatherMap stand-in listening on port " + server.getAddress().getPort());
    }
}
