/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), which Maven Central
 * does not serve. It draws nothing; it keeps only what the app hands it, so a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

	GoogleMap() {
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	/**
	 * Empty here; the real map animates its camera to the update.
	 */
	public void animateCamera(CameraUpdate update) {
	}

	public void clear() {
		polylines.clear();
		markers.clear();
	}

	public void setContentDescription(CharSequence description) {
	}

	/* Not in the real API: what was drawn, for a run to read. */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	public List<MarkerOptions> getMarkers() {
		return Collections.unmodifiableList(markers);
	}
}
