/*
 * Calls the listener exactly once, when both the GoogleMap has arrived and the map view has a
 * size, whichever comes last. A view that already has width and height at construction counts as
 * ready at once. Otherwise a one-shot global layout listener marks it ready. The fragment's view
 * must already exist when this object is built.
 */
package br.com.wellaren.lib_devmobility.prestador.util;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * Waits for both the map and the layout of the map's view, then calls the listener once, so that
 * camera updates that need the view's size can be made.
 */
public class OnMapAndViewReadyListener implements ViewTreeObserver.OnGlobalLayoutListener, OnMapReadyCallback {

    public interface OnGlobalLayoutAndMapReadyListener {
        void onMapReady(GoogleMap googleMap);
    }

    private final View mapView;
    private final OnGlobalLayoutAndMapReadyListener listener;
    private boolean viewReady;
    private GoogleMap googleMap;

    public OnMapAndViewReadyListener(SupportMapFragment mapFragment, OnGlobalLayoutAndMapReadyListener listener) {
        this.mapView = mapFragment.getView();
        this.listener = listener;
        if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            viewReady = true;
        } else {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onGlobalLayout() {
        // The layout listener is removed first, so later layout passes do not call the listener
        // again.
        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        viewReady = true;
        fireIfReady();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        fireIfReady();
    }

    private void fireIfReady() {
        // Each of the two events fires at most once, so this condition holds on only one call.
        if (viewReady && googleMap != null) {
            listener.onMapReady(googleMap);
        }
    }
}
