/*
 * Draws SimpleCluster groups on a GoogleMap as markers. Each addMarker call takes one of two icon
 * paths. A cluster of more than one item gets a count bubble whose label is rounded down to a size
 * bucket and colored for iPass or default. A single item gets a translucent dot colored by its
 * type. Bubble icons are built lazily through one shared IconGenerator and cached per bucket,
 * while the dot icons and bubble backgrounds are made once in the constructor. Every added marker
 * is recorded against its cluster, so getClusterItem can map a marker back and clearMarkers can
 * take them all off the map.
 */
package com.pridevo.unifi.cluster;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;
import com.pridevo.unifi.R;
import com.pridevo.unifi.domain.AccessPoint;
import com.pridevo.unifi.domain.SimpleCluster;

import java.util.HashMap;
import java.util.Map;

public class ClusterRenderer {

    /**
     * Shared by both bubble styles, so its background is swapped before each new icon is rendered.
     */
    private final IconGenerator iconGenerator;

    private LayerDrawable defaultClusterBackground;

    private LayerDrawable ipassClusterBackground;

    private BitmapDescriptor unifiPointIcon;

    private BitmapDescriptor travelPointIcon;

    private GoogleMap map;

    /**
     * Bubble icons keyed by bucket value, so each bucket is rendered only once per style; the
     * iPass cache below works the same way.
     */
    private SparseArray<BitmapDescriptor> defaultClusterIcons = new SparseArray<BitmapDescriptor>();

    private SparseArray<BitmapDescriptor> ipassClusterIcons = new SparseArray<BitmapDescriptor>();

    // Cluster size thresholds used to group clusters into icon buckets
    private static final int[] BUCKETS = {10, 20, 50, 100, 200, 500, 1000, 5000, 10000, 20000};

    /**
     * Links each added marker to its cluster in both directions and holds the markers so they can
     * be removed later.
     */
    private MarkerClusterMap clusterMarkers = new MarkerClusterMap();

    /**
     * The context is only used here, to build the text view, drawables and bitmaps at the screen's
     * density; it is not stored in a field.
     */
    public ClusterRenderer(Context context, GoogleMap map) {
        this.map = map;
        this.iconGenerator = new IconGenerator(context);
        // IconGenerator finds the label inside this view by the id amu_text, which createIconView
        // sets.
        iconGenerator.setContentView(createIconView(context));
        iconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);

        defaultClusterBackground = createClusterBackground(context, R.color.colorPrimary);
        ipassClusterBackground = createClusterBackground(context, R.color.map_point_travel);
        unifiPointIcon = BitmapDescriptorFactory.fromBitmap(createCircleBitmap(context, R.color.colorPrimary));
        travelPointIcon = BitmapDescriptorFactory.fromBitmap(createCircleBitmap(context, R.color.map_point_travel));
    }

    /**
     * Builds the bubble background: a circle at alpha 50 of 255, with an opaque circle of the same
     * color inset 6 dp inside it, giving a translucent ring. At density 2 the inset is 12 px on
     * each side.
     */
    private LayerDrawable createClusterBackground(Context context, int colorId) {
        int color = ContextCompat.getColor(context, colorId);

        // Create solid color circle
        ShapeDrawable mColoredCircleBackground = new ShapeDrawable(new OvalShape());
        ShapeDrawable outline = new ShapeDrawable(new OvalShape());
        outline.getPaint().setColor(ColorUtils.setAlphaComponent(color, 50)); // Semi transparent (alpha = 50)
        mColoredCircleBackground.getPaint().setColor(color);

        // Inset the solid circle inside the translucent outline.
        float outlineSize = 6 * context.getResources().getDisplayMetrics().density;
        LayerDrawable background = new LayerDrawable(new Drawable[]{outline, mColoredCircleBackground});
        background.setLayerInset(1, (int) outlineSize, (int) outlineSize, (int) outlineSize, (int) outlineSize);
        return background;
    }

    /**
     * Draws a 40 dp square bitmap holding a translucent full circle and an opaque dot of 0.4 times
     * its radius. At density 2 the size is 80 px, the outer radius 40 and the inner radius 40 * 4
     * / 10 = 16.
     */
    private Bitmap createCircleBitmap(Context context, int colorId) {
        // Translucent outer circle with an opaque inner dot
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (40 * density);
        int outerRadius = size / 2;
        int innerRadius = outerRadius * 4 / 10;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(context, colorId));

        paint.setAlpha(50);
        canvas.drawCircle(outerRadius, outerRadius, outerRadius, paint);

        // One paint draws both circles, so alpha must be reset to opaque before the inner dot.
        paint.setAlpha(255);
        canvas.drawCircle(outerRadius, outerRadius, innerRadius, paint);
        return bitmap;
    }

    /**
     * Adds one marker per call; markers from earlier calls stay on the map until clearMarkers.
     */
    public void addMarker(SimpleCluster cluster) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(cluster.getPosition());
        if (isRealCluster(cluster)) {
            onBeforeClusterRendered(cluster, markerOptions);
        } else {
            // Reached for size 0 or 1; getSingleItem supplies the access point whose type and
            // title style the marker.
            onBeforeClusterItemRendered(cluster.getSingleItem(), markerOptions);
        }

        Marker marker = map.addMarker(markerOptions);
        clusterMarkers.put(cluster, marker);
    }

    /**
     * Takes every recorded marker off the map, not just out of the maps.
     */
    public void clearMarkers() {
        clusterMarkers.clear();
    }

    /**
     * Returns null for a marker this renderer did not add, or added before the last clearMarkers.
     */
    public SimpleCluster getClusterItem(Marker marker) {
        return clusterMarkers.get(marker);
    }

    /**
     * Determine whether the cluster should be rendered as individual markers or a cluster.
     *
     * @param cluster cluster to examine for rendering
     * @return true if the provided cluster holds more than one item and should be rendered as a cluster, otherwise false
     */
    public boolean isRealCluster(SimpleCluster cluster) {
        return cluster.getSize() > 1;
    }

    /**
     * The type is matched to UNIFI ignoring case; any other type, or null, gets the travel dot.
     * Anchor 0.5, 0.5 centers the dot on the position instead of the default bottom-center.
     */
    public void onBeforeClusterItemRendered(AccessPoint accessPoint, MarkerOptions markerOptions) {
        markerOptions.icon("UNIFI".equalsIgnoreCase(accessPoint.getType()) ? unifiPointIcon : travelPointIcon);
        markerOptions.title(String.valueOf(accessPoint.getTitle()));
        markerOptions.anchor(0.5F, 0.5F);
        markerOptions.infoWindowAnchor(-3.2F, 1.15F);
    }

    /**
     * Picks the cache by iPass flag and renders a bubble only on a miss. For example, sizes 37 and
     * 49 both fall in bucket 20 and share one 20+ icon.
     */
    public void onBeforeClusterRendered(SimpleCluster cluster, MarkerOptions markerOptions) {
        int bucket = bucketFor(cluster);
        SparseArray<BitmapDescriptor> icons = cluster.isIPass() ? ipassClusterIcons : defaultClusterIcons;
        // Check if we've already cached an icon for this bucket
        BitmapDescriptor descriptor = icons.get(bucket);
        if (descriptor == null) {
            // Set on every miss because the shared generator may still hold the other style's
            // background.
            iconGenerator.setBackground(cluster.isIPass() ? ipassClusterBackground : defaultClusterBackground);
            descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(formatCount(bucket)));
            icons.put(bucket, descriptor);
        }

        markerOptions.icon(descriptor);
    }

    /**
     * SquareTextView keeps the bubble square; 12 dp padding on every side sets the space around
     * the label.
     */
    private SquareTextView createIconView(Context context) {
        SquareTextView mSquareTextView = new SquareTextView(context);
        mSquareTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mSquareTextView.setId(R.id.amu_text);
        int twelveDpi = (int) (12 * context.getResources().getDisplayMetrics().density);
        mSquareTextView.setPadding(twelveDpi, twelveDpi, twelveDpi, twelveDpi);
        return mSquareTextView;
    }

    /**
     * Below 10 the label is the plain number, up to 1000 it is the number with a plus, and above
     * that it is whole thousands with k+. For example, 7 gives 7, 10 gives 10+, 500 gives 500+ and
     * 5000 gives 5k+.
     */
    private String formatCount(int value) {
        if (value < BUCKETS[0]) {
            return String.valueOf(value);
        }

        if (value <= 1000) {
            return value + "+";
        } else {
            return ((value / 1000) + "k+");
        }
    }

    /**
     * Sizes up to 10 return themselves, so 2 through 10 each get their own icon. Larger sizes
     * return the largest threshold not above them: for 37, it is not below 20 but is below 50, so
     * the bucket is 20. Anything at or above 20000 falls through to 20000.
     */
    private int bucketFor(SimpleCluster cluster) {
        int count = cluster.getSize();
        if (count <= BUCKETS[0]) {
            return count;
        }
        for (int i = 0; i < BUCKETS.length - 1; i++) {
            if (count < BUCKETS[i + 1]) {
                return BUCKETS[i];
            }
        }
        return BUCKETS[BUCKETS.length - 1];
    }

    /**
     * Two HashMaps give constant-time lookup both ways; put writes both directions together.
     */
    private static class MarkerClusterMap {

        private Map<SimpleCluster, Marker> clusterToMarker = new HashMap<SimpleCluster, Marker>();

        private Map<Marker, SimpleCluster> markerToCluster = new HashMap<Marker, SimpleCluster>();

        MarkerClusterMap() {
        }

        /**
         * Removes each marker from the map before dropping the references, since clearing only the
         * maps would leave them drawn.
         */
        public void clear() {
            for (Marker marker : markerToCluster.keySet()) {
                marker.remove();
            }
            clusterToMarker.clear();
            markerToCluster.clear();
        }

        public SimpleCluster get(Marker marker) {
            return markerToCluster.get(marker);
        }

        public void put(SimpleCluster cluster, Marker marker) {
            clusterToMarker.put(cluster, marker);
            markerToCluster.put(marker, cluster);
        }
    }
}
