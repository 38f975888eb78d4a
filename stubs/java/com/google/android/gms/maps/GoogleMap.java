// Stand-in for Google Play services Maps (com.google.android.gms:play-services-maps), which needs
// Google Play services on the device: same package, names and signatures as the parts this app
// uses. It draws nothing; it keeps the markers, polylines, overlays and camera.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment. Camera moves are applied at once and reported to the
 * camera-idle listener on the main thread, as a settled camera. The visible region follows the
 * Web Mercator projection of 256 dp tiles over the map view's size.
 */
public final class GoogleMap {
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }
    public float getMaxZoomLevel() { return MAX_ZOOM; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(tileOverlays, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** The markers, polylines and tile overlays now on the map. */
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<TileOverlay> getTileOverlays() { return new ArrayList<>(tileOverlays); }

    /** What a tap on a marker does: the listener's answer, false when none is set. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** What a tap on the map away from markers does. */
    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            double dx = (x(b.northeast.longitude) - x(b.southwest.longitude) + 1) % 1;
            double dy = y(b.southwest.latitude) - y(b.northeast.latitude);
            double w = Math.max(1, widthDp() - 2 * update.padding / density());
            double h = Math.max(1, heightDp() - 2 * update.padding / density());
            double zoom = Math.min(log2(w / (256 * Math.max(dx, 1e-9))), log2(h / (256 * Math.max(dy, 1e-9))));
            double cy = (y(b.southwest.latitude) + y(b.northeast.latitude)) / 2;
            camera = new CameraPosition(new LatLng(lat(cy), b.getCenter().longitude), clamp((float) zoom));
        } else {
            camera = new CameraPosition(update.target, clamp(update.zoom));
        }
        handler.post(() -> {
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        double world = 256 * Math.pow(2, camera.zoom);
        double halfW = Math.min(0.5, widthDp() / world / 2), halfH = heightDp() / world / 2;
        double cx = x(camera.target.longitude), cy = y(camera.target.latitude);
        LatLng sw = new LatLng(lat(Math.min(1, cy + halfH)), 360 * (cx - halfW) - 180 + (halfW == 0.5 ? 1e-9 : 0));
        LatLng ne = new LatLng(lat(Math.max(0, cy - halfH)), 360 * (cx + halfW) - 180 - (halfW == 0.5 ? 1e-9 : 0));
        return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
    }

    private static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    // Web Mercator, as fractions of the world: x 0..1 west to east, y 0..1 north to south.
    private static double x(double lng) {
        return (lng + 180) / 360;
    }

    private static double y(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double lat(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private double widthDp() {
        DisplayMetrics m = view.getResources().getDisplayMetrics();
        return (view.getWidth() > 0 ? view.getWidth() : m.widthPixels) / m.density;
    }

    private double heightDp() {
        DisplayMetrics m = view.getResources().getDisplayMetrics();
        return (view.getHeight() > 0 ? view.getHeight() : m.heightPixels) / m.density;
    }
}
