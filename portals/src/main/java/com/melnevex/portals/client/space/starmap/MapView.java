package com.melnevex.portals.client.space.starmap;

/**
 * Where the camera is on the map plane.
 *
 * <p>{@code zoom} is screen pixels per plane unit, {@code (centreU, centreV)} the plane point shown at
 * the screen point {@code (screenX, screenY)}.
 */
public record MapView(double zoom, double centreU, double centreV, double screenX, double screenY) {

    public MapView {
        // Rejects zero, negative, NaN and infinite zoom, as every conversion divides by it.
        if (!(zoom > 0.0) || !Double.isFinite(zoom)) {
            throw new IllegalArgumentException("zoom must be positive");
        }
    }

    public double sx(double u) {
        return screenX + (u - centreU) * zoom;
    }

    public double sy(double v) {
        // Screen y grows downward and v upward, hence the minus here and in v(sy).
        return screenY - (v - centreV) * zoom; // north up
    }

    public double u(double sx) {
        return centreU + (sx - screenX) / zoom;
    }

    public double v(double sy) {
        return centreV - (sy - screenY) / zoom;
    }

    /** New zoom, holding what is under {@code (sx, sy)} still. */
    public MapView zoomedAbout(double sx, double sy, double newZoom) {
        double u = u(sx);
        double v = v(sy);
        // The new centre is chosen so that u(sx) and v(sy) are the same under newZoom.
        return new MapView(newZoom, u - (sx - screenX) / newZoom, v + (sy - screenY) / newZoom, screenX, screenY);
    }

    /** Pan by a screen-space drag delta, so the map follows the pointer. */
    public MapView dragged(double dx, double dy) {
        // Signs mirror sx and sy: dragging right moves the centre left, dragging down moves it up.
        return new MapView(zoom, centreU - dx / zoom, centreV + dy / zoom, screenX, screenY);
    }

    /** A view with the same zoom centred on the given plane point. */
    public MapView centredOn(double u, double v) {
        return new MapView(zoom, u, v, screenX, screenY);
    }

    public MapView withZoom(double newZoom) {
        return new MapView(newZoom, centreU, centreV, screenX, screenY);
    }
}
