/*
 * Marker type that the read-only point, circle and polygon values implement; it declares no
 * methods.
 */
package de.norraren.ikr.base.util;

public interface GeometryRO {}
