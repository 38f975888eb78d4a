package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stub.StubData.Hotspot;

/**
 * Stand-in for the heat-map server (AppConfig HEAT_MAPS_BASE_URL, /theclient.php) and the route
 * lookup service (the directions base URL, /maps/api/directions/json), from the shipped hotspots.
 */
public class MapServicesEndpoint implements StubEndpoint {
    static final int ROUTE_STEPS = 16;

    @Override
    public void register(StubServer server) {
        server.handle("/theclient.php", this::heatMap);
        server.handle("/maps/api/directions/json", this::directions);
    }

    /** coord=minLat,minLng,maxLat,maxLng: one weighted point per grid cell, weight = hotspots in it. */
    private void heatMap(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = StubServer.query(ex);
        String coord = StubServer.first(p, "coord");
        String zoom = StubServer.first(p, "zoom");
        String[] box = coord == null ? new String[0] : coord.split(",");
        if (box.length != 4 || zoom == null) {
            throw new IllegalArgumentException("need zoom and coord=minLat,minLng,maxLat,maxLng");
        }
        double minLat = Double.parseDouble(box[0]), minLng = Double.parseDouble(box[1]);
        double maxLat = Double.parseDouble(box[2]), maxLng = Double.parseDouble(box[3]);
        double cell = StubData.cellDegrees(Integer.parseInt(zoom));
        Map<String, double[]> cells = new LinkedHashMap<>();   // sum lat, sum lng, count
        for (Hotspot h : StubData.HOTSPOTS) {
            if (h.lat >= minLat && h.lat <= maxLat && h.lng >= minLng && h.lng <= maxLng) {
                double[] sum = cells.computeIfAbsent(Math.floor(h.lat / cell) + "/" + Math.floor(h.lng / cell),
                        k -> new double[3]);
                sum[0] += h.lat;
                sum[1] += h.lng;
                sum[2]++;
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (double[] sum : cells.values()) {
            out.add(Map.of("lat", sum[0] / sum[2], "lng", sum[1] / sum[2], "weight", sum[2]));
        }
        StubServer.json(ex, 200, out);
    }

    /** origin=lat,lng&destination=lat,lng: a straight route of ROUTE_STEPS legs as an encoded polyline. */
    private void directions(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = StubServer.query(ex);
        double[] from = StubData.latLng(StubServer.first(p, "origin"));
        double[] to = StubData.latLng(StubServer.first(p, "destination"));
        List<double[]> path = new ArrayList<>();
        // The path is a straight line from origin to destination in 17 evenly spaced points (f =
        // 0, 1/16, ..., 1), unlike the Directions API, which follows roads.
        for (int i = 0; i <= ROUTE_STEPS; i++) {
            double f = (double) i / ROUTE_STEPS;
            path.add(new double[] {from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
        }
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("summary", "stand-in route");
        route.put("overview_polyline", Map.of("points", encode(path)));
        // The single leg holds only the great-circle distance in metres, rounded, and the status
        // is always OK; the Directions API measures distance along the route and adds duration and
        // steps.
        route.put("legs", List.of(Map.of("distance",
                Map.of("value", Math.round(StubData.distance(from[0], from[1], to[0], to[1]))))));
        StubServer.json(ex, 200, Map.of("status", "OK", "routes", List.of(route)));
    }

    /** The encoded polyline format (1e5 fixed point, zig-zag, 5-bit chunks + 63). */
    static String encode(List<double[]> path) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] point : path) {
            long lat = Math.round(point[0] * 1e5), lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
