package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in data for the app's web API and map services: the shipped files in stubs/server/data
 * (countries with bounding boxes, hotspots, travel accounts, app versions), read once, and the
 * geometry the endpoints need.
 */
final class StubData {
    static final class Hotspot {
        String id, title, city, address, category, type, countryId, phone, website, hours;
        double lat, lng;
        float rating;
    }

    static final class Continent {
        String name;
        List<Country> countries;
    }

    static final class Country {
        String id, name;
        double[] box;   // south, west, north, east

        boolean contains(double lat, double lng) {
            return lat >= box[0] && lat <= box[2] && lng >= box[1] && lng <= box[3];
        }

        double area() {
            return (box[2] - box[0]) * (box[3] - box[1]);
        }
    }

    static final class Account {
        String username, password;
        boolean suspended, aca;   // aca: its served profile turns on ACA (see AcaEndpoint)
        String profile;           // its activation downloads this profile of data/profiles (see ActivationEndpoint)
    }

    static final List<Hotspot> HOTSPOTS = read("hotspots.json", new TypeToken<List<Hotspot>>() {}.getType());
    static final List<Continent> CONTINENTS = read("countries.json", new TypeToken<List<Continent>>() {}.getType());
    static final List<Account> ACCOUNTS = read("accounts.json", new TypeToken<List<Account>>() {}.getType());
    static final JsonElement VERSIONS = read("versions.json", JsonElement.class);

    private StubData() {
    }

    private static <T> T read(String name, Type type) {
        try (Reader in = Files.newBufferedReader(StubServer.dataFile(name).toPath())) {
            return StubServer.GSON.fromJson(in, type);
        } catch (IOException e) {
            throw new IllegalStateException("stub data " + StubServer.dataFile(name).getAbsolutePath()
                    + " unreadable (set -Dstub.data=DIR)", e);
        }
    }

    static Country country(String id) {
        for (Continent continent : CONTINENTS) {
            for (Country country : continent.countries) {
                if (country.id.equals(id)) {
                    return country;
                }
            }
        }
        return null;
    }

    /** The country whose box holds the point; where boxes overlap, the smallest box. */
    static Country countryAt(double lat, double lng) {
        Country best = null;
        for (Continent continent : CONTINENTS) {
            for (Country country : continent.countries) {
                if (country.contains(lat, lng) && (best == null || country.area() < best.area())) {
                    best = country;
                }
            }
        }
        return best;
    }

    /** Great-circle distance in metres (the earth radius the maps library uses). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371009 * Math.asin(Math.sqrt(a));
    }

    /** A hotspot as the app's AccessPoint JSON; distance only when known. */
    static Map<String, Object> accessPoint(Hotspot h, Double distance) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", h.id);
        out.put("title", h.title);
        out.put("city", h.city);
        out.put("category", h.category);
        out.put("address", h.address);
        out.put("type", h.type);
        out.put("lat", h.lat);
        out.put("lng", h.lng);
        out.put("countryId", h.countryId);
        out.put("countryName", Objects.requireNonNull(country(h.countryId), h.countryId).name);
        if (distance != null) {
            out.put("distance", distance);
        }
        return out;
    }

    /** "lat,lng" to {lat, lng}. */
    static double[] latLng(String text) {
        if (text == null) {
            throw new IllegalArgumentException("missing lat,lng");
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException("not lat,lng: " + text);
        }
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    /** Side of a map cluster cell in degrees for a zoom level (about 64 of 256 tile pixels). */
    static double cellDegrees(double zoom) {
        return 360 / Math.pow(2, zoom) / 4;
    }
}
