/*
 * Draws stops on a Google map through the maps utility clustering library. A lone stop gets
 * StopClusterItem's shared icon, its title and the snippet Loading..., while two or more merged
 * stops get a round count badge. The constructor builds one IconGenerator whose background is a
 * translucent white circle with a coloured dot inset inside it. Before each new badge is drawn,
 * the dot is recoloured for the cluster's size bucket, and the finished icon is cached in
 * bucketIcons, so the recolour and draw happen once per bucket.
 */
package com.rensatix.android.first_etz;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

public class BusClusterRenderer extends DefaultClusterRenderer<StopClusterItem> {
    private final IconGenerator iconGenerator;
    private final ClusterManager<StopClusterItem> clusterManager;
    private final float density;
    private ShapeDrawable dotShape;
    /**
     * Maps each bucket to its finished badge icon; filled lazily in onBeforeClusterRendered and
     * never cleared.
     */
    private SparseArray<BitmapDescriptor> bucketIcons = new SparseArray<>();
    private boolean clusterOnlyMultiple = false;
    Context context;

    public BusClusterRenderer(Context context, GoogleMap map, ClusterManager clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        // The text padding and the ring inset below are sized from density, so it is read first.
        this.density = context.getResources().getDisplayMetrics().density;
        iconGenerator = new IconGenerator(context);
        iconGenerator.setContentView(createClusterTextView(context));
        iconGenerator.setTextAppearance(R.style.ClusterIcon_TextAppearance);
        iconGenerator.setBackground(createClusterBackground());
        this.clusterManager = clusterManager;
    }

    @Override
    protected void onBeforeClusterItemRendered(StopClusterItem item, MarkerOptions markerOptions) {
        applyItemOptions(item, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(StopClusterItem item, Marker marker) {
        applyItemMarker(item, marker);
    }

    protected void applyItemOptions(StopClusterItem item, MarkerOptions options) {
        // super runs first, so the icon, title and snippet set below replace anything it put in
        // the options.
        super.onBeforeClusterItemRendered(item, options);
        BitmapDescriptor desc = BitmapDescriptorFactory.fromBitmap(StopClusterItem.getMarkerIcon());
        options.icon(desc);
        options.title(item.getMarkerTitle());
        options.snippet("Loading...");
    }

    protected void applyItemMarker(StopClusterItem item, Marker marker) {
        super.onClusterItemRendered(item, marker);
        // Reapplies the shared stop icon to the live marker after the library has rendered it.
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(StopClusterItem.getMarkerIcon()));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        if (clusterOnlyMultiple) {
            return cluster.getSize() > 1;
        } else {
            return (cluster.getSize() > 1);
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<StopClusterItem> cluster, MarkerOptions markerOptions) {
        int bucket = getBucket(cluster);
        // getBucket and getClusterText come from DefaultClusterRenderer and turn the cluster size
        // into a bucket and its label.
        BitmapDescriptor descriptor = bucketIcons.get(bucket);
        if (descriptor == null) {
            // The colour must be set before makeIcon, because the icon is drawn from the shared
            // dotShape's current paint; a cached icon skips both steps.
            dotShape.getPaint().setColor(bucketColor(bucket));
            descriptor = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(getClusterText(bucket)));
            bucketIcons.put(bucket, descriptor);
        }
        markerOptions.icon(descriptor);
    }

    private LayerDrawable createClusterBackground() {
        dotShape = new ShapeDrawable(new OvalShape());
        ShapeDrawable outerShape = new ShapeDrawable(new OvalShape());
        // The 0x80 alpha makes the outer circle half-transparent white.
        outerShape.getPaint().setColor(0x80ffffff);
        LayerDrawable background = new LayerDrawable(new Drawable[]{
                outerShape,
                dotShape
        });
        int strokeWidth = (int) (density * 3);
        // Layer 1 is dotShape, inset by 3 dp on each side so a ring of the outer circle shows
        // around it; at density 2 that is 6 px.
        background.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);
        return background;
    }

    private SquareTextView createClusterTextView(Context context) {
        SquareTextView view = new SquareTextView(context);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        view.setId(R.id.text);
        // The 12 dp padding around the text (24 px at density 2) sets the badge size.
        int padding = (int) (12 * density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    private int bucketColor(int bucket) {
        float clampedBucket = Math.min(bucket, 300f);
        // Interpolation that varies within the range [0, 300] and produces values in the range [0, 220].
        float hueScale = (300 - clampedBucket) * (300 - clampedBucket) / (300f * 300f) * 220;
        return Color.HSVToColor(new float[] { hueScale, 1.0f, .6f });
    }
}
