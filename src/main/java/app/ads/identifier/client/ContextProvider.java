package app.ads.identifier.client;

/** Gives AdvertisingIdProvider the Android Context to read the advertising id with. */
public interface ContextProvider {
    Object getContext();
}
