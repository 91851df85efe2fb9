package com.garrobex.mobile.core.ads;

/**
 * A geographic position given to ad requests; the app gives none.
 */
public class LatLng {
}
