package com.melnevex.portals.dim.planet;

import com.melnevex.core.environment.EnvironmentProfile;
import com.melnevex.core.space.celestial.BodySurface;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;

import org.jspecify.annotations.Nullable;

/**
 * The whole surface of one planet, drawn top-down.
 *
 * <p>Every pixel is read through {@link PlanetModel#column} or {@link PlanetModel#tallColumn}
 * at the block it stands for, so the image samples the world itself. Constructors without an
 * environment profile default to the legacy terran conditions.
 */
public final class PlanetMap {

  /** Bits of the {@link Climate#ice} plane. */
  public static final int
      GLACIER = 1,
      SEA_ICE = 2,
      PERMAFROST = 4,
      DRY_BASIN = 8;
  /** Temperature thresholds, degrees Celsius. */
  public static final double
      SNOW_C = 0,
      SEA_ICE_C = -1.0,
      PERMAFROST_C = -2.0;
  public static final int CLASSIC_TIN_HILLS = 20;

  /**
   * The column model's physical fields at every pixel, one byte per pixel each: temperatures in
   * whole degrees, wetness scaled to ±127, the province ordinal plus one (zero for none) and the
   * ice flag bits.
   */
  public record Climate(
      byte[] airC, byte[] seaC, byte[] wet, byte[] province, byte[] ice,
      boolean tall, boolean belts) {}

  /**
   * Plate planes per pixel. Plate, neighbour and subducting ids are stored plus one, zero meaning
   * none; boundary bytes are ordinals of {@link TectonicModel.Boundary}.
   */
  public record Tectonics(
      byte[] plate, byte[] neighbor, byte[] boundary, byte[] subducting,
      List<TectonicModel.Plate> plates) {

    public Tectonics {
      plates = List.copyOf(plates);
      // Stored ids are plate index plus one in a byte and decoded unsigned, so the plate count is
      // capped at 32 and an empty list would leave nothing for a pixel to name.
      if (plates.isEmpty() || plates.size() > 32) {
        throw new IllegalArgumentException("invalid plate count");
      }
      // Each plate's index must equal its position, because a stored id is decoded as
      // plates.get(id - 1).
      for (int i = 0; i < plates.size(); i++) {
        TectonicModel.Plate p = plates.get(i);
        if (p.index() != i || p.type() == null || !Double.isFinite(p.x())
            || !Double.isFinite(p.z()) || !Double.isFinite(p.motionX())
            || !Double.isFinite(p.motionZ())) {
          throw new IllegalArgumentException("invalid tectonic plate metadata");
        }
      }
    }
  }

  public record Label(int continent, String name, float x, float y, int pixels) {}

  public final int width;
  public final int height;
  public final int blocksX;
  public final int blocksZ;
  public final byte[] biome;
  public final short[] elevation;
  public final byte[] continent;
  public final List<Label> labels;
  /** {@code null} when no climate was given. See {@link Climate}. */
  public final @Nullable Climate climate;
  public final @Nullable Tectonics tectonics;

  // The shorter constructors default to no climate, no tectonics, the legacy terran conditions
  // and no surface.
  public PlanetMap(int width, int height, int blocksX, int blocksZ,
                   byte[] biome, short[] elevation, byte[] continent, List<Label> labels) {
    this(width, height, blocksX, blocksZ, biome, elevation, continent, labels, null);
  }

  public PlanetMap(int width, int height, int blocksX, int blocksZ,
                   byte[] biome, short[] elevation, byte[] continent, List<Label> labels,
                   @Nullable Climate climate) {
    this(width, height, blocksX, blocksZ, biome, elevation, continent, labels, climate,
        null);
  }

  public PlanetMap(int width, int height, int blocksX, int blocksZ,
                   byte[] biome, short[] elevation, byte[] continent, List<Label> labels,
                   @Nullable Climate climate, @Nullable Tectonics tectonics) {
    this(width, height, blocksX, blocksZ, biome, elevation, continent, labels, climate,
        tectonics, EnvironmentProfile.LEGACY_TERRAN);
  }

  public PlanetMap(int width, int height, int blocksX, int blocksZ,
                   byte[] biome, short[] elevation, byte[] continent, List<Label> labels,
                   @Nullable Climate climate, @Nullable Tectonics tectonics,
                   EnvironmentProfile environment) {
    this(width, height, blocksX, blocksZ, biome, elevation, continent, labels, climate,
        tectonics, environment, null);
  }

  public PlanetMap(int width, int height, int blocksX, int blocksZ,
                   byte[] biome, short[] elevation, byte[] continent, List<Label> labels,
                   @Nullable Climate climate, @Nullable Tectonics tectonics,
                   EnvironmentProfile environment, @Nullable BodySurface surface) {
    // The product is taken in long so a huge width times height is caught here rather than
    // overflowing into a small or negative array length.
    long pixels = (long) width * height;
    if (width < 1 || height < 1 || pixels > Integer.MAX_VALUE
        || biome.length != pixels || elevation.length != pixels || continent.length != pixels) {
      throw new IllegalArgumentException(
          "a planet map needs one biome, height and continent per pixel");
    }
    int n = (int) pixels;
    if (climate != null
        && (climate.airC.length != n || climate.seaC.length != n || climate.wet.length != n
        || climate.province.length != n || climate.ice.length != n)) {
      throw new IllegalArgumentException(
          "a planet map's climate needs one of each plane per pixel");
    }
    if (tectonics != null) {
      if (tectonics.plate.length != n || tectonics.neighbor.length != n
          || tectonics.boundary.length != n || tectonics.subducting.length != n) {
        throw new IllegalArgumentException(
            "a planet map's tectonics needs one of each plane per pixel");
      }
      int count = tectonics.plates.size();
      for (int k = 0; k < n; k++) {
        // Planes hold ids plus one in a signed byte, so they are read unsigned; with at most 32
        // plates the stored id never exceeds 33.
        int p = Byte.toUnsignedInt(tectonics.plate[k]);
        int neighbor = Byte.toUnsignedInt(tectonics.neighbor[k]);
        int boundary = Byte.toUnsignedInt(tectonics.boundary[k]);
        int subducting = Byte.toUnsignedInt(tectonics.subducting[k]);
        if (p < 1 || p > count || neighbor > count || neighbor == p
            || boundary >= TectonicModel.Boundary.values().length || subducting > count
            // every contact names a second plate, every subduction names a subducting plate,
            // and a subducting plate is one of the two in contact
            || (boundary != 0 && neighbor == 0)
            || (boundary == TectonicModel.Boundary.SUBDUCTION.ordinal() && subducting == 0)
            || (subducting != 0
                && (boundary != TectonicModel.Boundary.SUBDUCTION.ordinal()
                || (subducting != p && subducting != neighbor)))) {
          throw new IllegalArgumentException("invalid tectonic pixel");
        }
      }
    }
    this.width = width;
    this.height = height;
    this.blocksX = blocksX;
    this.blocksZ = blocksZ;
    this.biome = biome;
    this.elevation = elevation;
    this.continent = continent;
    // Labels are copied so later changes to the caller's list do not reach the map; the pixel
    // arrays are kept as given and not copied.
    this.labels = List.copyOf(labels);
    this.climate = climate;
    this.tectonics = tectonics;
    this.environment = Objects.requireNonNull(
        environment, "a planet map needs physical conditions");
    this.surface = surface;
  }

  /** The physical conditions this map was made under. */
  public EnvironmentProfile environment() {
    return environment;
  }

  /** The body's surface, or {@code null} when none was given. */
  public @Nullable BodySurface surface() {
    return surface;
  }

  private final EnvironmentProfile environment;
  private final @Nullable BodySurface surface;

  /**
   * Renders the planet with {@code longSide} pixels on its longer side (at most one per block),
   * the other scaled to keep the block proportions, so a long world is not squashed into a square.
   */
  public static PlanetMap render(PlanetModel model, int longSide) {
    PlanetSettings s = model.settings();
    int bx = s.blocksX();
    int bz = s.blocksZ();
    int w, h;
    if (bx >= bz) {
      w = Math.min(longSide, bx);
      h = Math.max(1, (int) Math.round((double) w * bz / bx));
    } else {
      h = Math.min(longSide, bz);
      w = Math.max(1, (int) Math.round((double) h * bx / bz));
    }
    int n = w * h;
    byte[] biome = new byte[n];
    byte[] continent = new byte[n];
    short[] elevation = new short[n];
    byte[] airC = new byte[n];
    byte[] seaC = new byte[n];
    byte[] wet = new byte[n];
    byte[] province = new byte[n];
    byte[] ice = new byte[n];
    TectonicModel tectonicModel = model.tectonics();
    Tectonics tectonics = tectonicModel == null ? null
        : new Tectonics(
            new byte[n], new byte[n], new byte[n], new byte[n], tectonicModel.plates());
    // A pixel spans bx / w blocks across and bz / h down; the zone is 1.2 pixels at the coarser of
    // the two, so a long-side render of 1024 over 4096 blocks marks samples within 4.8 blocks of a
    // boundary.
    double boundaryWidth = 1.2 * Math.max((double) bx / w, (double) bz / h);
    boolean tall = model.isTall();
    boolean airless = s.profile().airless();

    // Rows are independent of each other, so they are rendered in parallel.
    IntStream.range(0, h).parallel().forEach(j -> {
      // Sample at the block under the pixel centre: with bx 4096 and w 1024, pixel 0 reads block 2
      // and pixel 1 reads block 6.
      int z = (int) ((j + 0.5) * bz / h);
      for (int i = 0; i < w; i++) {
        int x = (int) ((i + 0.5) * bx / w);
        int k = j * w + i;
        // one read per pixel: a tall column also yields the flat column
        TallColumn t = tall ? model.tallColumn(x, z) : null;
        PlanetModel.Column c = t != null ? t.asColumn() : model.column(x, z);
        // An airless planet records every pixel as regolith whatever biome the column reports;
        // waterAt and color both rely on this.
        biome[k] = (byte) (airless ? PlanetBiome.AIRLESS_REGOLITH : c.biome()).ordinal();
        // heights beyond the range of a short are clamped
        elevation[k] = (short) Math.clamp(c.height(), Short.MIN_VALUE, Short.MAX_VALUE);
        // stored plus one; continentAt undoes it
        continent[k] = (byte) (c.continent() + 1);
        if (tectonics != null) {
          TectonicModel.Sample sample = tectonicModel.sample(x, z);
          tectonics.plate[k] = (byte) (sample.plate() + 1);
          // Outside the boundary zone the neighbour, boundary and subducting planes stay zero,
          // which the constructor's check accepts as an interior pixel.
          if (sample.distance() <= boundaryWidth) {
            tectonics.neighbor[k] = (byte) (sample.neighbor() + 1);
            tectonics.boundary[k] = (byte) sample.boundary().ordinal();
            tectonics.subducting[k] = (byte) (sample.subducting() + 1);
          }
        }
        if (t != null) {
          // the tall column carries its own climate
          airC[k] = degrees(t.airC());
          seaC[k] = !airless && c.water() ? degrees(t.seaC()) : 0;
          wet[k] = airless ? 0 : wetness(t.humidity());
          province[k] = (byte) (t.province().ordinal() + 1);
          ice[k] = airless ? 0 : (byte) ((t.ice() > 0 ? GLACIER : 0)
              | (t.floatingIce() > 0 ? SEA_ICE : 0)
              | (t.permafrost() ? PERMAFROST : 0));
        } else {
          // a flat column has no climate of its own; derive it from its temperature and humidity
          double surface = TallRelief.celsius(c.temperature());
          airC[k] = degrees(surface);
          // the sea surface follows the air, kept between -1.9 and 31 degrees
          seaC[k] = !airless && c.water()
              ? degrees(Math.clamp(surface, -1.9, 31.0))
              : 0;
          wet[k] = airless ? 0 : wetness(c.humidity());
          boolean frozenSea = c.biome() == PlanetBiome.FROZEN_OCEAN
              || c.biome() == PlanetBiome.DEEP_FROZEN_OCEAN
              || c.biome() == PlanetBiome.FROZEN_RIVER;
          ice[k] = airless ? 0 : (byte) ((c.water() && frozenSea ? SEA_ICE : 0)
              | (!c.water() && surface < PERMAFROST_C ? PERMAFROST : 0));
        }
        // dry land below sea level
        if (!c.water() && c.height() < 63) {
          ice[k] |= DRY_BASIN;
        }
      }
    });
    Climate climate = new Climate(airC, seaC, wet, province, ice, tall,
        !airless && (tall || model.settings().climate().bands()));
    return new PlanetMap(w, h, bx, bz, biome, elevation, continent,
        labels(model, w, h, continent), climate, tectonics, s.environment());
  }

  /** Degrees on a byte, in steps of one. */
  static byte degrees(double c) {
    // Rounds to the nearest degree and clamps to a byte, so 130.4 becomes 127 and -200 becomes
    // -128.
    return (byte) Math.clamp(Math.round(c), -128, 127);
  }

  /** Wetness on a signed byte, rounded to sixteenths of the full range. */
  static byte wetness(double humidity) {
    // Humidity is clamped to -1..1, rounded to sixteenths, then scaled to 127: 0.5 becomes 8
    // sixteenths, stored as 63.
    return (byte) Math.clamp(
        Math.round(Math.clamp(humidity, -1, 1) * 16) * 127L / 16, -127, 127);
  }

  /** Places each continent's name at the circular mean of its pixels. */
  private static List<Label> labels(PlanetModel model, int w, int h, byte[] continent) {
    List<PlanetModel.Continent> named = model.continents();
    List<Label> out = new ArrayList<>();
    for (PlanetModel.Continent c : named) {
      int id = c.index() + 1;
      // a circular mean in both directions, so a land that straddles the seam is not labelled
      // on the far side of the map
      double sx = 0, cx = 0, sy = 0, cy = 0;
      int count = 0;
      for (int j = 0; j < h; j++) {
        for (int i = 0; i < w; i++) {
          if (continent[j * w + i] == id) {
            double a = 2 * Math.PI * (i + 0.5) / w;
            double b = 2 * Math.PI * (j + 0.5) / h;
            sx += Math.sin(a);
            cx += Math.cos(a);
            sy += Math.sin(b);
            cy += Math.cos(b);
            count++;
          }
        }
      }
      // A named continent with no pixels at this resolution gets no label.
      if (count == 0) {
        continue;
      }
      // atan2 gives -pi..pi; dividing by 2 pi, adding one and taking the remainder maps it to 0..1
      // before scaling to pixels.
      double x = (Math.atan2(sx, cx) / (2 * Math.PI) + 1) % 1 * w;
      double y = (Math.atan2(sy, cy) / (2 * Math.PI) + 1) % 1 * h;
      out.add(new Label(c.index(), c.name(), (float) x, (float) y, count));
    }
    return out;
  }

  // SAMPLING

  /** The biome at a pixel, wrapped in both directions the way the world is. */
  public PlanetBiome biomeAt(int i, int j) {
    // The byte is read unsigned so ordinals above 127 still index the biome table.
    return PlanetBiome.values()[biome[index(i, j)] & 0xFF];
  }

  /** The surface height at a pixel. */
  public int heightAt(int i, int j) {
    return elevation[index(i, j)];
  }

  /** The continent index at a pixel, as the planet model numbers it. */
  public int continentAt(int i, int j) {
    // Undoes the plus-one of render, so a stored zero reads as -1.
    return (continent[index(i, j)] & 0xFF) - 1;
  }

  /** The plate occupying a pixel, or {@code null} when the map has no tectonics. */
  public TectonicModel.@Nullable Plate plateAt(int i, int j) {
    return tectonics == null ? null : plate(tectonics.plate[index(i, j)]);
  }

  /**
   * The nearest second plate inside the boundary zone. {@code null} for an ordinary interior
   * pixel and for every map without tectonics.
   */
  public TectonicModel.@Nullable Plate neighborAt(int i, int j) {
    return tectonics == null ? null : plate(tectonics.neighbor[index(i, j)]);
  }

  public TectonicModel.@Nullable Plate subductingAt(int i, int j) {
    return tectonics == null ? null : plate(tectonics.subducting[index(i, j)]);
  }

  /** The boundary relation stored at a pixel. */
  public TectonicModel.Boundary boundaryAt(int i, int j) {
    return tectonics == null
        ? TectonicModel.Boundary.NONE
        : TectonicModel.Boundary.values()[
        Byte.toUnsignedInt(tectonics.boundary[index(i, j)])];
  }

  private TectonicModel.@Nullable Plate plate(byte encoded) {
    int id = Byte.toUnsignedInt(encoded);
    // A zero id means no plate at this pixel.
    return tectonics == null || id == 0 ? null : tectonics.plates.get(id - 1);
  }

  public int index(int i, int j) {
    // floorMod wraps negative and overflowing coordinates, so i = -1 reads the last column, as the
    // neighbour lookups in color expect.
    return Math.floorMod(j, height) * width + Math.floorMod(i, width);
  }

  /** Air temperature in degrees, or NaN where the map has no climate. */
  public double airC(int i, int j) {
    return climate == null ? Double.NaN : climate.airC[index(i, j)];
  }

  /** Sea-surface degrees, zero where the column was not water, or NaN where the map has no
      climate. */
  public double seaC(int i, int j) {
    return climate == null ? Double.NaN : climate.seaC[index(i, j)];
  }

  /** The temperature a thing on this spot meets: the surface of the water where there is water,
      the air where there is not. */
  public double surfaceC(int i, int j) {
    return waterAt(i, j) ? seaC(i, j) : airC(i, j);
  }

  /** Whether the surface on this pixel is water. A dry basin below sea level recorded in the
      climate stays dry. */
  public boolean waterAt(int i, int j) {
    boolean dry = climate != null && (climate.ice[index(i, j)] & DRY_BASIN) != 0;
    return !dry && biomeAt(i, j) != PlanetBiome.AIRLESS_REGOLITH
        && heightAt(i, j) < 63;
  }

  /** Wetness in −1…1. Only meaningful where {@link #climate} is present. */
  public double wetness(int i, int j) {
    // Divides by the 127 render scaled to, so the stored extremes read back as exactly -1 and 1.
    return climate == null ? 0 : climate.wet[index(i, j)] / 127.0;
  }

  /** The tall climate province on this spot, or {@code null} where there is none. */
  public TallColumn.@Nullable Province provinceAt(int i, int j) {
    if (climate == null) {
      return null;
    }
    int p = climate.province[index(i, j)] & 0xFF;
    // Zero means no province; values beyond the province table also read as none instead of
    // throwing.
    return p == 0 || p > TallColumn.Province.values().length ? null
        : TallColumn.Province.values()[p - 1];
  }

  /** Ice on this spot: zero bare, otherwise any of {@link #GLACIER}, {@link #SEA_ICE},
      {@link #PERMAFROST}. */
  public int iceAt(int i, int j) {
    return climate == null ? 0 : climate.ice[index(i, j)] & (GLACIER | SEA_ICE | PERMAFROST);
  }

  /** The latitude the tall model uses at a pixel row. */
  public double fromEquator(int j) {
    // Uses the block row at the pixel's centre, matching where render sampled it.
    return TallClimate.fromEquator((Math.floorMod(j, height) + 0.5) * blocksZ / height, blocksZ);
  }

  /** The prevailing wind the tall climate gives at block row {@code z} of a world {@code depth}
      blocks from pole to pole. */
  public static double[] prevailingWind(double z, int depth) {
    return TallClimate.wind(
        TallClimate.fromEquator(z, depth), Math.floorMod((long) Math.floor(z), depth) < depth / 2.0);
  }

  /** The treeline temperature the tall climate uses at a latitude, degrees Celsius. */
  public static double treelineC(double fromEquator) {
    return TallClimate.treelineC(fromEquator);
  }

  /**
   * The three ore kinds with the most weight in a province, strongest first, summed over four
   * depths; specks and picks without a kind are ignored. Cached per province.
   */
  private static final Map<TallColumn.Province, List<String>> ORES =
      new EnumMap<>(TallColumn.Province.class);
  private static final int VANILLA_DEPTH = 127;
  private static final int VANILLA_HEIGHT = 256;

  public static List<String> favouredOres(TallColumn.Province province) {
    // The cache is a plain EnumMap shared across threads, so every lookup and fill happens under
    // its lock.
    synchronized (ORES) {
      return ORES.computeIfAbsent(province, p -> {
        Map<DeepDeposits.Kind, Integer> weight = new EnumMap<>(DeepDeposits.Kind.class);
        // Fixed sample depths, from above the surface down to deep rock, over which the weights
        // are summed.
        for (int y : new int[] {337, -200, -700, -1300}) {
          for (DeepDeposits.Pick pick : DeepDeposits.row(p, y)) {
            if (pick.kind() != null && pick.style() != DeepDeposits.Style.SPECK) {
              weight.merge(pick.kind(), pick.weight(), Integer::sum);
            }
          }
        }
        return weight.entrySet().stream()
            .sorted(Map.Entry.<DeepDeposits.Kind, Integer>comparingByValue().reversed())
            .limit(3)
            .map(e -> e.getKey().name().toLowerCase(Locale.ROOT))
            .toList();
      });
    }
  }

  // COLOUR

  // the deepest water and bare high rock
  private static final int ABYSS = 0x020818;
  private static final int ROCK = 0x8A8070;

  /** Colours every pixel, scaled to the relief this planet actually reaches. */
  public int[] colors() {
    // Computed once per image so every pixel shares the same depth and height ramps.
    Reach reach = Reach.of(elevation);
    int[] out = new int[width * height];
    for (int j = 0; j < height; j++) {
      for (int i = 0; i < width; i++) {
        out[j * width + i] = color(i, j, reach);
      }
    }
    return out;
  }

  /**
   * Blends each channel linearly: t of 0 gives a, 1 gives b, 0.5 the midpoint rounded.
   */
  static int mix(int a, int b, double t) {
    int r = (int) Math.round((a >> 16 & 0xFF) * (1 - t) + (b >> 16 & 0xFF) * t);
    int g = (int) Math.round((a >> 8 & 0xFF) * (1 - t) + (b >> 8 & 0xFF) * t);
    int bl = (int) Math.round((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
    return r << 16 | g << 8 | bl;
  }

  /**
   * Each channel is multiplied and clamped to 0..255, so a brightening factor cannot overflow into
   * the next channel.
   */
  static int scale(int rgb, double k) {
    int r = (int) Math.clamp((rgb >> 16 & 0xFF) * k, 0, 255);
    int g = (int) Math.clamp((rgb >> 8 & 0xFF) * k, 0, 255);
    int b = (int) Math.clamp((rgb & 0xFF) * k, 0, 255);
    return r << 16 | g << 8 | b;
  }

  /**
   * The extremes this planet actually reaches below and above sea level, but never less than
   * vanilla's depth and height, so the colour ramps stretch over the planet's own relief.
   */
  private record Reach(int floor, int top) {

    static Reach of(short[] elevation) {
      // Both extremes start at sea level, so a planet with all land above 63 still yields a
      // non-negative depth.
      int low = 63;
      int high = 63;
      for (short y : elevation) {
        low = Math.min(low, y);
        high = Math.max(high, y);
      }
      // Never below vanilla's 127 depth and 256 height, so deep() and high() are always at least
      // one.
      return new Reach(
          Math.max(VANILLA_DEPTH, 63 - low),
          Math.max(VANILLA_HEIGHT, high - 63));
    }

    double deep() {
      return floor / (double) VANILLA_DEPTH;
    }

    double high() {
      return top / (double) VANILLA_HEIGHT;
    }
  }

  private int color(int i, int j, Reach reach) {
    PlanetBiome b = biomeAt(i, j);
    int y = heightAt(i, j);
    if (b == PlanetBiome.AIRLESS_REGOLITH) {
      // airless ground is shaded by its relief alone
      double scale = Math.max(1, (double) blocksX / width);
      double slope = ((heightAt(i - 1, j) - y) + (heightAt(i, j - 1) - y)) / (2 * scale);
      // Brightness changes by at most 30% up and 35% down.
      return scale(b.mapColor, 1.0 + Math.clamp(-slope * 0.9, -0.35, 0.30));
    }
    boolean water = waterAt(i, j);
    if (water) {
      int shallow = 63 - y;
      // Depth reaches full darkness at 40 blocks times the depth ratio: 40 blocks for a
      // vanilla-deep ocean, 80 when the floor is twice as deep.
      double depth = Math.clamp(shallow / (40.0 * reach.deep()), 0, 1);
      int base = b.isSea() ? b.mapColor : 0x3A78C8;
      int lit = mix(base, 0x5AA8D8, 0.45);
      int sea = mix(lit, mix(base, 0x0A1840, 0.35), depth);
      // Only water deeper than vanilla's depth fades towards the abyss colour; this also means
      // reach.floor() exceeds VANILLA_DEPTH below, so the division cannot be by zero.
      if (shallow <= VANILLA_DEPTH) {
        return sea;
      }
      return mix(sea, ABYSS, 0.75 * (shallow - VANILLA_DEPTH)
          / (reach.floor() - VANILLA_DEPTH));
    }

    // shade by the slope towards the neighbours above and to the left
    double scale = Math.max(1, (double) blocksX / width);
    double slope = ((heightAt(i - 1, j) - y) + (heightAt(i, j - 1) - y)) / (2 * scale);
    double light = 1.0 + Math.clamp(-slope * 0.9, -0.35, 0.30);
    int up = y - 63;
    // The highland tint reaches full strength 160 blocks above sea level on a vanilla-high planet,
    // proportionally higher on taller ones.
    double climb = Math.clamp(up / (160.0 * reach.high()), 0, 1);
    // the snow line scales with how high this planet reaches
    double snowLine = 110.0 * reach.high();
    int base = b.mapColor;
    // With a snow line of 110 times the height ratio, it only exceeds 256 when the planet reaches
    // above about 598 blocks over sea level, keeping the divisor positive.
    if (up > VANILLA_HEIGHT && snowLine > VANILLA_HEIGHT) {
      // above vanilla's height, bare rock comes in on the way up to the snow line
      base = mix(base, ROCK, 0.6 * Math.min(1.0, (up - VANILLA_HEIGHT) / (snowLine - VANILLA_HEIGHT)));
    }
    if (up > snowLine
        && b != PlanetBiome.BADLANDS && b != PlanetBiome.ERODED_BADLANDS) {
      // snow above the snow line, except on badlands
      base = mix(base, 0xF4F6F8, Math.clamp((up - snowLine) / (40.0 * reach.high()), 0, 0.85));
    }
    base = mix(base, 0xB8B0A0, climb * 0.25);
    int shaded = scale(base, light);
    // land next to water is darkened to mark the shore
    boolean coast = waterAt(i + 1, j) || waterAt(i - 1, j)
        || waterAt(i, j + 1) || waterAt(i, j - 1);
    // Rivers are exempt so their banks are not drawn as coast.
    return coast && b != PlanetBiome.RIVER && b != PlanetBiome.FROZEN_RIVER
        ? scale(shaded, 0.72) : shaded;
  }
}
