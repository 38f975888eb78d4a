/*
 * Answers the /api/ paths from StubData's hotspot, country and account lists: each handler reads
 * query or form parameters through StubServer's helpers and replies with JSON or a bare status
 * code. A missing or unparsable number throws IllegalArgumentException (NumberFormatException
 * included), which StubServer's router turns into a 400. A successful activation stores its new
 * token with the username in the server's shared tokens map. The continents and country answers
 * rebuild each listed country's point list on every request to size it, and the travel and place
 * lookups match usernames and titles case-insensitively.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import stub.StubData.Account;
import stub.StubData.Continent;
import stub.StubData.Country;
import stub.StubData.Hotspot;

/**
 * Stand-in for the app's own web API (AppConfig MAIN_BASE_URL, paths under /api/ as ApiService
 * declares them), answering from the shipped data in stubs/server/data.
 */
public class WebApiEndpoint implements StubEndpoint {
    static final double NEARBY_METRES = 100_000;
    static final int MAX_RESULTS = 20;

    @Override
    public void register(StubServer server) {
        StubData.HOTSPOTS.size();   // fails the start, not a request, when the data is missing
        server.handle("/api/versions", ex -> StubServer.json(ex, 200, StubData.VERSIONS));
        server.handle("/api/geo/continents", this::continents);
        server.handle("/api/geo/country", this::countryAt);
        server.handle("/api/points", this::points);
        server.handle("/api/points/nearby", this::nearby);
        server.handle("/api/points/search", this::search);
        server.handle("/api/points/geo", this::countryPoints);
        server.handle("/api/places", this::place);
        server.handle("/api/travel/status", this::travelStatus);
        server.handle("/api/travel/activate", ex -> activate(server, ex));
    }

    private static double num(Map<String, List<String>> params, String name) {
        String value = StubServer.first(params, name);
        if (value == null) {
            throw new IllegalArgumentException("missing " + name);
        }
        return Double.parseDouble(value);
    }

    /** Type, category and favourite-id filters as the map and the nearby list send them. */
    private static boolean matches(Hotspot h, Map<String, List<String>> params) {
        String type = StubServer.first(params, "type");
        String category = StubServer.first(params, "category");
        List<String> favorites = params.get("favorites");
        return (type == null || type.equalsIgnoreCase(h.type))
                && (category == null || category.equalsIgnoreCase(h.category))
                && (favorites == null || favorites.contains(h.id));
    }

    private static Map<String, Object> country(Country c) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", c.id);
        out.put("name", c.name);
        // The size of this country's points/geo answer, as the download list shows it.
        int bytes = StubServer.GSON.toJson(pointsOf(c.id)).getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        out.put("sizeKb", Math.max(1, (bytes + 1023) / 1024));
        return out;
    }

    private static List<Map<String, Object>> pointsOf(String countryId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Hotspot h : StubData.HOTSPOTS) {
            if (h.countryId.equals(countryId)) {
                out.add(StubData.accessPoint(h, null));
            }
        }
        return out;
    }

    private void continents(HttpExchange ex) throws IOException {
        String query = StubServer.first(StubServer.query(ex), "query");
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Continent continent : StubData.CONTINENTS) {
            List<Map<String, Object>> countries = new ArrayList<>();
            for (Country c : continent.countries) {
                if (c.name.toLowerCase(Locale.ROOT).contains(needle)) {
                    countries.add(country(c));
                }
            }
            if (!countries.isEmpty()) {
                out.add(Map.of("name", continent.name, "countries", countries, "countrySize", countries.size()));
            }
        }
        StubServer.json(ex, 200, out);
    }

    private void countryAt(HttpExchange ex) throws IOException {
        Map<String, List<String>> params = StubServer.query(ex);
        Country c = StubData.countryAt(num(params, "latitude"), num(params, "longitude"));
        if (c == null) {
            StubServer.send(ex, 404, "text/plain", "no country here");
        } else {
            StubServer.json(ex, 200, country(c));
        }
    }

    /** Points inside the bounds, grouped into clusters by a grid that shrinks as the zoom grows. */
    private void points(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = StubServer.query(ex);
        double north = num(p, "northeastLat"), east = num(p, "northeastLng");
        double south = num(p, "southwestLat"), west = num(p, "southwestLng");
        double cell = StubData.cellDegrees(num(p, "zoom"));
        Map<String, List<Hotspot>> cells = new LinkedHashMap<>();
        for (Hotspot h : StubData.HOTSPOTS) {
            boolean inLng = west <= east ? h.lng >= west && h.lng <= east : h.lng >= west || h.lng <= east;
            if (h.lat >= south && h.lat <= north && inLng && matches(h, p)) {
                String key = Math.floor(h.lat / cell) + "/" + Math.floor(h.lng / cell);
                cells.computeIfAbsent(key, k -> new ArrayList<>()).add(h);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (List<Hotspot> members : cells.values()) {
            double lat = 0, lng = 0;
            double minLat = 90, minLng = 180, maxLat = -90, maxLng = -180;
            boolean allIPass = true;
            for (Hotspot h : members) {
                lat += h.lat / members.size();
                lng += h.lng / members.size();
                minLat = Math.min(minLat, h.lat);
                maxLat = Math.max(maxLat, h.lat);
                minLng = Math.min(minLng, h.lng);
                maxLng = Math.max(maxLng, h.lng);
                allIPass &= "I_PASS".equalsIgnoreCase(h.type);
            }
            Map<String, Object> cluster = new LinkedHashMap<>();
            cluster.put("lat", lat);
            cluster.put("lng", lng);
            cluster.put("size", members.size());
            cluster.put("isIPass", allIPass);
            cluster.put("bounds", Map.of("southwest", Map.of("latitude", minLat, "longitude", minLng),
                    "northeast", Map.of("latitude", maxLat, "longitude", maxLng)));
            cluster.put("singleItem", StubData.accessPoint(members.get(0), null));
            out.add(cluster);
        }
        StubServer.json(ex, 200, out);
    }

    /** Hotspots sorted by distance from the point, each with its distance in metres. */
    private static List<Map<String, Object>> byDistance(List<Hotspot> hotspots, double lat, double lng, double max) {
        return hotspots.stream()
                .map(h -> Map.entry(h, StubData.distance(lat, lng, h.lat, h.lng)))
                .filter(e -> e.getValue() <= max)
                .sorted(Map.Entry.comparingByValue())
                .limit(MAX_RESULTS)
                .map(e -> StubData.accessPoint(e.getKey(), e.getValue()))
                .toList();
    }

    private void nearby(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = StubServer.query(ex);
        List<Hotspot> kept = StubData.HOTSPOTS.stream().filter(h -> matches(h, p)).toList();
        StubServer.json(ex, 200, byDistance(kept, num(p, "latitude"), num(p, "longitude"), NEARBY_METRES));
    }

    /** Name, city or address match; nearest first when a position comes with the query. */
    private void search(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = StubServer.query(ex);
        String query = StubServer.first(p, "query");
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Hotspot> found = needle.isEmpty() ? List.of() : StubData.HOTSPOTS.stream()
                .filter(h -> (h.title + "\n" + h.city + "\n" + h.address).toLowerCase(Locale.ROOT).contains(needle))
                .toList();
        if (p.containsKey("latitude") && p.containsKey("longitude")) {
            StubServer.json(ex, 200, byDistance(found, num(p, "latitude"), num(p, "longitude"), Double.MAX_VALUE));
        } else {
            StubServer.json(ex, 200, found.stream().sorted(Comparator.comparing(h -> h.title))
                    .limit(MAX_RESULTS).map(h -> StubData.accessPoint(h, null)).toList());
        }
    }

    private void countryPoints(HttpExchange ex) throws IOException {
        String id = StubServer.first(StubServer.query(ex), "countryId");
        if (id == null || StubData.country(id) == null) {
            StubServer.send(ex, 404, "text/plain", "unknown country " + id);
        } else {
            StubServer.json(ex, 200, pointsOf(id));
        }
    }

    /** Details of the hotspot within 200 m of location, else of the one with that title. */
    private void place(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = StubServer.query(ex);
        String title = StubServer.first(p, "title");
        Hotspot best = null;
        if (p.containsKey("location")) {
            double[] at = StubData.latLng(StubServer.first(p, "location"));
            best = StubData.HOTSPOTS.stream().filter(h -> StubData.distance(at[0], at[1], h.lat, h.lng) <= 200)
                    .min(Comparator.comparingDouble(h -> StubData.distance(at[0], at[1], h.lat, h.lng))).orElse(null);
        }
        for (Hotspot h : StubData.HOTSPOTS) {
            if (best == null && h.title.equalsIgnoreCase(title)) {
                best = h;
            }
        }
        if (best == null) {
            StubServer.send(ex, 404, "text/plain", "no such place");
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("internationalPhoneNumber", best.phone);
        out.put("website", best.website);
        out.put("rating", best.rating);
        out.put("photos", List.of());
        if (best.hours != null) {
            out.put("openingHours", openingHours(best));
        }
        StubServer.json(ex, 200, out);
    }

    /**
     * "HHmm-HHmm" every day as periods (day 0 = Sunday); "0000-2400" is one period with no close.
     * Open now is judged on the hotspot's solar time (UTC + longitude / 15 hours).
     */
    static Map<String, Object> openingHours(Hotspot h) {
        String open = h.hours.substring(0, 4), close = h.hours.substring(5, 9);
        boolean always = open.equals("0000") && close.equals("2400");
        boolean overnight = close.compareTo(open) <= 0 || close.equals("2400");
        String closeTime = close.equals("2400") ? "0000" : close;
        List<Map<String, Object>> periods = new ArrayList<>();
        for (int day = 0; day < (always ? 1 : 7); day++) {
            Map<String, Object> period = new LinkedHashMap<>();
            period.put("open", Map.of("day", day, "time", open));
            if (!always) {
                period.put("close", Map.of("day", overnight ? (day + 1) % 7 : day, "time", closeTime));
            }
            periods.add(period);
        }
        ZonedDateTime local = ZonedDateTime.now(ZoneOffset.UTC).plusMinutes(Math.round(h.lng / 15 * 60));
        String now = String.format(Locale.ROOT, "%02d%02d", local.getHour(), local.getMinute());
        boolean openNow = always || (overnight
                ? now.compareTo(open) >= 0 || now.compareTo(closeTime) < 0
                : now.compareTo(open) >= 0 && now.compareTo(closeTime) < 0);
        return Map.of("openNow", openNow, "periods", periods);
    }

    private static Account account(String username) {
        for (Account a : StubData.ACCOUNTS) {
            if (a.username.equalsIgnoreCase(username)) {
                return a;
            }
        }
        return null;
    }

    /** 200 active, 406 suspended, 404 unknown. */
    private void travelStatus(HttpExchange ex) throws IOException {
        String username = StubServer.first(StubServer.query(ex), "username");
        if (username == null) {
            throw new IllegalArgumentException("missing username");
        }
        Account a = account(username);
        StubServer.send(ex, a == null ? 404 : a.suspended ? 406 : 200, "text/plain", "");
    }

    /** Form username/password: 200 with the JSON the SDK's activation takes, 403 bad login, 406 suspended. */
    private void activate(StubServer server, HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StubServer.send(ex, 405, "text/plain", "POST only");
            return;
        }
        Map<String, List<String>> form = StubServer.parseForm(StubServer.body(ex));
        Account a = account(StubServer.first(form, "username"));
        if (a == null || !a.password.equals(StubServer.first(form, "password"))) {
            StubServer.send(ex, 403, "text/plain", "invalid credentials");
        } else if (a.suspended) {
            StubServer.send(ex, 406, "text/plain", "account suspended");
        } else {
            String token = UUID.randomUUID().toString();
            server.tokens.put(token, a.username);
            StubServer.json(ex, 200, Map.of("username", a.username, "token", token));
        }
    }
}
