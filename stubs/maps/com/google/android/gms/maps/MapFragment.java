/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), which Maven Central
 * does not serve. It draws nothing; it keeps only what the app hands it, so a run can read it.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A blank view; the real fragment shows a map.
		return new View(inflater.getContext());
	}

	/** Hands the map to the callback on the main looper, as the real fragment does once the map is ready. */
	public void getMapAsync(final OnMapReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
