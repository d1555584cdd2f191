package com.galnoBex.fmchealth;

/**
 * Holds constant name strings only; nothing here grants a permission.
 */
public final class Manifest {
	public static final class permission {
	    /**
	     * Permission that grants receiving with Google Maps service.
	     */
	    public static final java.lang.String MAPS_RECEIVE = "com.galnoBex.fmchealth.permission.MAPS_RECEIVE";

	}
}
