/*
 * Stand-in for the Google Maps Android API (com.google.android.gms.maps), which Maven Central
 * does not serve. It draws nothing; it keeps only what the app hands it, so a run can read it.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	/**
	 * Every setting is ignored.
	 */
	public static final class Builder {
		public Builder target(LatLng target) {
			return this;
		}

		public Builder zoom(float zoom) {
			return this;
		}

		public Builder bearing(float bearing) {
			return this;
		}

		public Builder tilt(float tilt) {
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition();
		}
	}
}
