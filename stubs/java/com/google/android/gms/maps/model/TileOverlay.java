// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which needs
// Google Play services on the device: same package, names and signatures as the parts this app
// and android-maps-utils use.
package com.google.android.gms.maps.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Tiles of a provider drawn over the map; fetched tiles are cached until clearTileCache(). */
public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider provider;
    private final Map<String, Tile> cache = new HashMap<>();

    public TileOverlay(List<TileOverlay> owner, TileOverlayOptions options) {
        this.owner = owner;
        this.provider = options.tileProvider;
    }

    /** The tile at x/y/zoom, from the cache or the provider. */
    public Tile getTile(int x, int y, int zoom) {
        String key = x + "/" + y + "/" + zoom;
        Tile tile = cache.get(key);
        if (tile == null) {
            tile = provider.getTile(x, y, zoom);
            cache.put(key, tile);
        }
        return tile;
    }

    public void clearTileCache() {
        cache.clear();
    }

    public void remove() {
        owner.remove(this);
        cache.clear();
    }
}
