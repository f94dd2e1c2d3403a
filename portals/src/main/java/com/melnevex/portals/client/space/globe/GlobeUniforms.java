package com.melnevex.portals.client.space.globe;

import com.melnevex.portals.space.PlanetFrame;
import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The {@code GlobeInfo} UBO laid out as std140 floats.
 */
public final class GlobeUniforms {
    static final int HEADER = 9;
    /**
     * 9 header vec4s plus 64 curve vec4s at 16 bytes each: (9 + 64) * 16 = 1168. HEADER counts
     * those 9 vec4s.
     */
    public static final int UBO_SIZE = 1168;

    /**
     * Night-side floor handed to the shader.
     */
    public static final float NIGHT_FLOOR = 0.03f;

    /**
     * Atmosphere density while the shell is drawn.
     */
    public static final float AIR_DENSITY = 2.2f;

    float radius;
    float viewerHeight;
    float relief;
    float thetaMax;
    float chartU;
    float chartV;
    float tileX;
    float tileZ;
    float lowest;
    float span;
    float cellBlocks;
    float depthPull;
    float alpha;
    float sunX;
    float sunY = 1;
    float sunZ;
    float sphereShade;
    float cameraTick;
    float ticksPerBlock;
    float glint;
    float shellRadius;
    float shellTheta;
    float fogWeight = 1;
    float airDensity = AIR_DENSITY;
    float spaceShare;
    float opacity = 1;
    float starR = 1, starG = 1, starB = 1;
    /**
     * 64 RGB triples, each sent as one vec4 with the fourth component 0.
     */
    final float[] curve = new float[192];

    /**
     * Sets the geometric half of the planet.
     *
     * @param cameraX    camera X, block units
     * @param cameraY    camera Y, block units
     * @param cameraZ    camera Z, block units
     * @param lowest     the heightmap's lowest height in block units
     * @param span       the heightmap's height span in block units
     * @param cellBlocks breadth of one heightmap texel in blocks
     */
    public void set(
            PlanetFrame frame,
            GlobeView view,
            double cameraX,
            double cameraY,
            double cameraZ,
            float lowest,
            float span,
            int cellBlocks
    ) {
        this.radius = (float) frame.radius();
        this.viewerHeight = (float) frame.height(cameraY);
        this.relief = (float) view.relief();
        this.thetaMax = (float) view.thetaMax();
        // wrap into [0, 1) in double so it stays exact at any coordinate, then narrow.
        this.chartU = (float) GlobeView.wrap(cameraX, frame.blocksX());
        this.chartV = (float) GlobeView.wrap(cameraZ, frame.blocksZ());
        // The tile size is narrowed to float as it stands; only the camera position is wrapped
        // first.
        this.tileX =  frame.blocksX();
        this.tileZ =  frame.blocksZ();
        this.lowest = lowest;
        this.span = span;
        this.cellBlocks = cellBlocks;
        this.depthPull = (float) view.depthPull();
        this.alpha = (float) view.alpha();
        this.sphereShade = (float) view.sphereShade();
        this.glint = (float) view.glint();
        this.shellRadius = (float) view.shellRadius();
        this.shellTheta = (float) view.shellTheta();
        this.fogWeight = (float) view.fogWeight();
    }

    /**
     * Points the sun. Normalized here, so pass the raw vector; a near-zero
     * vector points it straight up.
     */
    public void sun(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        // Guards the division below; a zero vector would otherwise give NaN.
        if (length < 1.0e-9) {
            this.sunZ = this.sunX = 0f;
            this.sunY = 1f;
            return;
        }
        this.sunX = (float) (x / length);
        this.sunY = (float) (y / length);
        this.sunZ = (float) (z / length);
    }

    /**
     * Fills the daylight block: the camera tick, the ticks per block and the
     * ground curve.
     */
    void daylight(GlobeDaylight daylight) {
        this.cameraTick = daylight.cameraTick();
        this.ticksPerBlock = daylight.ticksPerBlock();
        // Copies exactly curve.length floats, so the daylight curve must hold at least 192.
        System.arraycopy(daylight.curve(), 0, this.curve, 0, this.curve.length);
    }

    /**
     * Zeroes the daylight clock and curve.
     */
    public void noDaylight() {
        this.cameraTick = 0;
        this.ticksPerBlock = 0;
        Arrays.fill(this.curve, 0);
    }

    /**
     * Sets the space share and opacity, each clamped to [0, 1], and the star
     * light colour from packed RGB.
     */
    public void space(double share, double opacity, int starLight) {
        this.spaceShare = (float) Math.clamp(share, 0, 1);
        this.opacity = (float) Math.clamp(opacity, 0, 1);
        // Packed 0xRRGGBB, the top byte ignored; 0xFF8000 gives 1, about 0.5, 0.
        this.starR = ((starLight >> 16) & 0xFF) / 255f;
        this.starG = ((starLight >> 8) & 0xFF) / 255f;
        this.starB = (starLight & 0xFF) / 255f;
    }

    /**
     * Keeps or drops the atmosphere shell.
     */
    public void air(boolean drawn) {
        this.airDensity = drawn ? AIR_DENSITY : 0f;
    }

    boolean drawsAir() {
        // only when the shell has some reach and some density
        return this.shellTheta > 0f && this.airDensity > 0f;
    }

    public void write(ByteBuffer buffer) {
        Std140Builder out = Std140Builder.intoBuffer(buffer);
        // The order of these puts is the GlobeInfo block layout; reordering or inserting a vec4
        // shifts every field after it in the shader.
        out.putVec4(this.radius, this.viewerHeight, this.relief, this.thetaMax);
        out.putVec4(this.chartU, this.chartV, this.tileX, this.tileZ);
        out.putVec4(this.lowest, this.span, this.cellBlocks, this.depthPull);
        out.putVec4(0.4f, 96f, 256f, this.alpha);
        out.putVec4(this.sunX, this.sunY, this.sunZ, this.sphereShade);
        out.putVec4(this.cameraTick, this.ticksPerBlock, NIGHT_FLOOR, this.glint);
        out.putVec4(this.shellRadius, this.shellTheta, this.airDensity, this.fogWeight);
        out.putVec4(this.spaceShare, this.opacity, 0f, 0f);
        out.putVec4(this.starR, this.starG, this.starB, 0f);
        // 3 * i walks the 192-float curve three at a time, padding each triple out to a std140
        // vec4.
        for (int i = 0; i < 64; i++) {
            out.putVec4(this.curve[3 * i], this.curve[3 * i + 1], this.curve[3 * i + 2], 0f);
        }
    }

    /**
     * The sun direction for a given turn angle.
     *
     * @return the {sunX, sunY, sunZ} direction
     */
    public static double[] sunFromAngle(double turnedAngle) {
        // Angle 0 gives (0, 1, 0), the sun straight overhead; the sun turns in the X-Y plane only.
        return new double[] {-Math.sin(turnedAngle), Math.cos(turnedAngle), 0.0};
    }

    /**
     * {@link #sunFromAngle}'s angle parameter for one tick:
     * {@code 2 pi (tick - 6000) / 24000}.
     */
    public static double sunAngleAt(double worldTicks) {
        // Tick 6000 gives angle 0, so the sun is overhead then; 24000 ticks make one full turn.
        return 2 * Math.PI * (worldTicks - 6000) / 24000;
    }
}
