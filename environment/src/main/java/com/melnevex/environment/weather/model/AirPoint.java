/*
 * Holds one point's climate layers as doubles, filled either by bilinear blending of eleven
 * parallel float grids or by copying one texel, and reused as scratch across queries. Both fill
 * methods take the arrays in the same order and zero seasonC, so a point always starts unseasoned
 * and AirSeason.fill can add its anomaly once on top. All arrays must share one texel layout so
 * the same weights or index pick matching values.
 */
package com.melnevex.environment.weather.model;

import com.melnevex.core.planet.PlanetGrid;

/**
 * The two-dimensional climate and weather layers at one point, in the channel order the
 * climate tiles use: airC, seaC, humidity, sea share, windward, windEast, windSouth, surfaceY,
 * moisture, instability, cloud. {@link #seasonC} is the seasonal offset already added to
 * {@link #airC}. Mutable scratch, reused per query.
 */
public final class AirPoint {
    public double airC;
    public double seaC;
    public double humidity;
    /** Sea share, 0 (land) to 1 (sea). */
    public double sea;
    public double windward;
    public double windEast;
    public double windSouth;
    /**
     * Starts at sea level so a point that was never filled still has a usable surface height.
     */
    public double surfaceY = ClimateSource.SEA_LEVEL_Y;
    public double moisture;
    public double instability;
    public double cloud;
    /** Seasonal air offset included in {@link #airC}, deg C. */
    public double seasonC;

    /** Bilinear blend of every layer at the texels and weights of {@code w}. */
    public void blend(PlanetGrid.Blend w, float[] airC, float[] seaC, float[] humidity, float[] sea,
                      float[] windward, float[] windEast, float[] windSouth, float[] surfaceY,
                      float[] moisture, float[] instability, float[] cloud) {
        // Every layer uses the same texels and weights from w, so the eleven values stay
        // consistent with each other.
        this.airC = PlanetGrid.sample(airC, w);
        this.seaC = PlanetGrid.sample(seaC, w);
        this.humidity = PlanetGrid.sample(humidity, w);
        this.sea = PlanetGrid.sample(sea, w);
        this.windward = PlanetGrid.sample(windward, w);
        this.windEast = PlanetGrid.sample(windEast, w);
        this.windSouth = PlanetGrid.sample(windSouth, w);
        this.surfaceY = PlanetGrid.sample(surfaceY, w);
        this.moisture = PlanetGrid.sample(moisture, w);
        this.instability = PlanetGrid.sample(instability, w);
        this.cloud = PlanetGrid.sample(cloud, w);
        // Reset because the grids hold no seasonal part; an old offset left here would report a
        // season that airC no longer contains.
        this.seasonC = 0;
    }

    /** Every layer read straight from texel {@code k}. */
    public void texel(int k, float[] airC, float[] seaC, float[] humidity, float[] sea,
                      float[] windward, float[] windEast, float[] windSouth, float[] surfaceY,
                      float[] moisture, float[] instability, float[] cloud) {
        this.airC = airC[k];
        this.seaC = seaC[k];
        this.humidity = humidity[k];
        this.sea = sea[k];
        this.windward = windward[k];
        this.windEast = windEast[k];
        this.windSouth = windSouth[k];
        this.surfaceY = surfaceY[k];
        this.moisture = moisture[k];
        this.instability = instability[k];
        this.cloud = cloud[k];
        this.seasonC = 0;
    }
}
