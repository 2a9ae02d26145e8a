/* Stand-in for Google Play services' maps GroundOverlay: keeps its image, bounds, visibility and transparency. */
package com.google.android.gms.maps.model;

public final class GroundOverlay {

    private BitmapDescriptor image;
    private final LatLngBounds bounds;
    private final Runnable onRemove;
    private boolean visible = true;
    private float transparency;

    public GroundOverlay(GroundOverlayOptions options, Runnable onRemove) {
        this.image = options.getImage();
        this.bounds = options.getBounds();
        this.onRemove = onRemove;
    }

    public void setImage(BitmapDescriptor image) {
        this.image = image;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setTransparency(float transparency) {
        this.transparency = transparency;
    }

    public float getTransparency() {
        return transparency;
    }

    public void remove() {
        onRemove.run();
    }
}
