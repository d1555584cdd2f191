/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), which Maven Central
 * does not serve. It draws nothing; it keeps only what the app hands it, so a run can read it.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		// Position ignored here.
		return new CameraUpdate();
	}
}
