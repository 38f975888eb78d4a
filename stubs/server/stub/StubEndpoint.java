package stub;

/**
 * Stand-in server part: one group of endpoints of the local stand-in server. Every concrete class
 * in package {@code stub} (under stubs/server) implementing this, with a no-argument constructor,
 * is created and registered when {@link StubServer#start(int)} runs.
 */
public interface StubEndpoint {
    /** Adds this group's paths with {@link StubServer#handle}. */
    void register(StubServer server);
}
