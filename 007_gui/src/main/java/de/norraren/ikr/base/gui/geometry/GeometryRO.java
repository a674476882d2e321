package de.norraren.ikr.base.gui.geometry;

/**
 * Common type for the geometry value classes; it declares no methods.
 */
public interface GeometryRO {}
