package com.melnevex.core.planet;

/**
 * The resolution a planet's fields are stored at: roughly one texel per {@value TEXEL} blocks along
 * each axis, with at most {@value MAX_TEXELS} texels per axis. The grid wraps at the planet's seam.
 */
public final class PlanetGrid {
  /** Side of one texel, in blocks. */
  public static final int TEXEL = 256;

  /** Most texels along either axis. */
  public static final int MAX_TEXELS = 64;

  private final int width;
  private final int depth;
  private final int nx;
  private final int nz;
  private final double cellX;
  private final double cellZ;

  public PlanetGrid(final int width, final int depth) {
    if (width < 1 || depth < 1) {
      throw new IllegalArgumentException("a planet is at least one block across: " + width + " x " + depth);
    }
    this.width = width;
    this.depth = depth;
    this.nx = texels(width);
    this.nz = texels(depth);
    // Cells stretch to divide the span evenly, e.g. 900 blocks over 4 texels gives cells of 225
    // blocks, not 256.
    this.cellX = (double) width / nx;
    this.cellZ = (double) depth / nz;
  }

  /** Texels for a span of blocks, between 1 and {@value MAX_TEXELS}. */
  public static int texels(final int blocks) {
    // Rounds to the nearest texel count, e.g. 900 blocks gives 3.5 rounded to 4, while 100 blocks
    // rounds to 0 and is clamped to 1; 20000 blocks clamps to 64.
    return Math.clamp(Math.round(blocks / (float) TEXEL), 1, MAX_TEXELS);
  }

  public int width() {
    return width;
  }

  public int depth() {
    return depth;
  }

  public int nx() {
    return nx;
  }

  public int nz() {
    return nz;
  }

  public double cellX() {
    return cellX;
  }

  public double cellZ() {
    return cellZ;
  }

  /** Number of texels in the grid. */
  public int size() {
    return nx * nz;
  }

  /** Square blocks one texel covers. */
  public double texelArea() {
    return cellX * cellZ;
  }

  /** Texel index from column and row, wrapped so the field tiles. */
  public int index(int i, int j) {
    // floorMod wraps negatives too, so column -1 maps to nx - 1 and the field tiles at the seam.
    return Math.floorMod(j, nz) * nx + Math.floorMod(i, nx);
  }

  /**
   * Unlike index, no wrapping: k must already lie in 0 to size() - 1.
   */
  public int column(int k) {
    return k % nx;
  }

  public int row(int k) {
    return k / nx;
  }

  /** Block x at the centre of column {@code i}. */
  public double centerX(int i) {
    return (i + 0.5) * cellX;
  }

  /** Block z at the centre of row {@code j}. */
  public double centerZ(int j) {
    return (j + 0.5) * cellZ;
  }

  public int columnAt(double x) {
    // Clamped in case rounding in the division lands exactly on nx.
    return Math.min(nx - 1, (int) (wrap(x, width) / cellX));
  }

  public int rowAt(double z) {
    return Math.min(nz - 1, (int) (wrap(z, depth) / cellZ));
  }

  /** The texel containing a point, by wrapped coordinate. */
  public int texelAt(double x, double z) {
    return rowAt(z) * nx + columnAt(x);
  }

  /**
   * Bilinear sample of a field at a point, between the centres of the four nearest texels and
   * wrapping at the seam.
   */
  public double sample(final float[] field, final double x, final double z) {
    // The 0.5 shift makes texel centres the sample points, so a point at a centre returns that
    // texel exactly.
    final double fx = wrap(x, width) / cellX - 0.5;
    final double fz = wrap(z, depth) / cellZ - 0.5;
    int i0 = (int) Math.floor(fx);
    int j0 = (int) Math.floor(fz);
    final double tx = fx - i0;
    final double tz = fz - j0;
    // Neighbours are wrapped before the base, because tx and tz need the unwrapped floor.
    int i1 = Math.floorMod(i0 + 1, nx);
    int j1 = Math.floorMod(j0 + 1, nz);
    i0 = Math.floorMod(i0, nx);
    j0 = Math.floorMod(j0, nz);

    final double a = field[j0 * nx + i0];
    final double b = field[j0 * nx + i1];
    final double c = field[j1 * nx + i0];
    final double d = field[j1 * nx + i1];
    final double top = a + (b - a) * tx;
    final double bottom = c + (d - c) * tx;
    return top + (bottom - top) * tz;
  }

  /** Fills {@code out} with the four texels and weights for a point, so several fields can be
      sampled there with {@link #sample(float[], Blend)} without repeating the index arithmetic. */
  public Blend blend(final double x, final double z, final Blend out) {
    // Same arithmetic as sample(field, x, z); the two must stay in step or blended and direct
    // samples disagree.
    final double fx = wrap(x, width) / cellX - 0.5;
    final double fz = wrap(z, depth) / cellZ - 0.5;
    int i0 = (int) Math.floor(fx);
    int j0 = (int) Math.floor(fz);
    out.tx = fx - i0;
    out.tz = fz - j0;
    final int i1 = Math.floorMod(i0 + 1, nx);
    final int j1 = Math.floorMod(j0 + 1, nz);
    i0 = Math.floorMod(i0, nx);
    j0 = Math.floorMod(j0, nz);
    out.a = j0 * nx + i0;
    out.b = j0 * nx + i1;
    out.c = j1 * nx + i0;
    out.d = j1 * nx + i1;
    return out;
  }

  /** Bilinear sample of a field at the texels and weights a {@link #blend} found. */
  public static double sample(final float[] field, final Blend w) {
    final double a = field[w.a];
    final double b = field[w.b];
    final double c = field[w.c];
    final double d = field[w.d];
    final double top = a + (b - a) * w.tx;
    final double bottom = c + (d - c) * w.tx;
    return top + (bottom - top) * w.tz;
  }

  /** The four texels around a point and the weights between them; all indices are wrapped at the
      seam. */
  public static final class Blend {
    /**
     * Base texel: the lower column and row around the point, wrapped at the seam.
     */
    public int a;
    /** The texel one column over, wrapped at the seam. */
    public int b;
    /** Same column, one row over, wrapped at the seam. */
    public int c;
    /** The texel one over in both. */
    public int d;
    /**
     * Weight toward b and d, in [0, 1).
     */
    public double tx;
    public double tz;
  }

  /** {@code s} wrapped onto {@code [0, period)}. */
  public static double wrap(final double s, final double period) {
    double r = s % period;
    if (r < 0) {
      r += period;
    }
    // A tiny negative remainder plus period can round up to period itself; this folds it back to
    // 0.
    return r >= period ? 0 : r;
  }

  /** {@code d} wrapped to about {@code [-period / 2, period / 2]}: the separation seen the short way
      round. */
  public static double delta(final double d, final double period) {
    // rint picks the nearest whole period, e.g. d = 900 with period 1000 gives -100.
    return d - period * Math.rint(d / period);
  }

  /** Whether both grids cover the same width and depth in blocks. */
  public boolean sameShape(final PlanetGrid other) {
    return other.width == width && other.depth == depth;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof PlanetGrid g && sameShape(g);
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, keeping the hash contract.
    return width * 31 + depth;
  }

  @Override
  public String toString() {
    return "PlanetGrid[" + width + " x " + depth + " blocks, " + nx + " x " + nz + " texels]";
  }
}
