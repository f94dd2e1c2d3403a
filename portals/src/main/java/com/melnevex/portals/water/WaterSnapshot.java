/*
 * Immutable bundle of water values sampled at one point.
 */
package com.melnevex.portals.water;

public record WaterSnapshot(double currentX, double currentZ, double surface,
                            double waveHeight, double floodDepth, boolean tsunami) {}
