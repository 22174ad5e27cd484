/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException (stubs/play-services).
 * The Geowave SDK only catches it; nothing in this stand-in throws it.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
