package stub;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for an FLT1 airline's inflight Wi-Fi API (profile GlobalCMPolicy, network
 * "Local Inflight", auth method FLT1). GET {@code /inflight/status} answers
 * {"ServiceStatus": {@link #serviceStatus}, "ErrorCode": {@link #errorCode} (left out when null),
 * "NextCheck": 120}; GET {@code /inflight/flight} answers the flight's details; GET
 * {@code /inflight/portal} is the airline's portal page.
 */
public class InflightEndpoint implements StubEndpoint {
    /** "Available" or "Unavailable"; tests may change it (reset it afterwards). */
    public static volatile String serviceStatus = "Available";
    /** 128 or 129 with "Unavailable" (the kind of service failure), else null. */
    public static volatile Integer errorCode = null;

    @Override
    public void register(StubServer server) {
        server.handle("/inflight/status", ex -> {
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("ServiceStatus", serviceStatus);
            if (errorCode != null) {
                status.put("ErrorCode", errorCode);
            }
            status.put("NextCheck", 120);
            StubServer.json(ex, 200, status);
        });
        server.handle("/inflight/flight", ex -> {
            Map<String, Object> flight = new LinkedHashMap<>();
            flight.put("FlightGUID", "7f3c2a10-0000-4000-8000-000000000042");
            flight.put("FlightNumber", "LC42");
            flight.put("NoseNumber", "N4201");
            flight.put("OriginIATA", "AAA");
            flight.put("ArrivalIATA", "BBB");
            flight.put("DepartureTime", "2026-12-17T14:00:00Z");
            flight.put("Synthetic", false);
            StubServer.json(ex, 200, flight);
        });
        server.handle("/inflight/portal", ex -> StubServer.send(ex, 200, "text/html",
                "<html><head><title>Inflight Wi-Fi</title></head><body>Buy a Wi-Fi pass</body></html>"));
    }
}
