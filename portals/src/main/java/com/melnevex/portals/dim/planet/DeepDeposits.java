package com.melnevex.portals.dim.planet;

import com.melnevex.core.material.CoreMaterials;
import com.melnevex.core.material.Metal;
import com.melnevex.core.space.celestial.SurfaceLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Ore deposits below the surface. Each deposit is one solid body about a single site point,
 * picked per chunk from a table chosen by the column's province and the tier of its height.
 */
final class DeepDeposits {

	/** One chunk in this many holds a deposit site. */
	static final int ONE_IN = 6;
	/** How many chunks away a site is still checked for reaching into a chunk. */
	static final int REACH_CHUNKS = 2;
	/** Top of the deep band. */
	static final int TOP = -66;
	/** Floor of the high band. */
	static final int HIGH_BOTTOM = 321;
	/** Rock kept between a deposit and the ground above it. */
	static final int COVER = 24;
	/** Floor of the deep band in the tall layout. */
	static final int BOTTOM = -1528;
	/** Deepest below the ground a vein stays a vein; deeper it becomes a pocket. */
	static final int VEIN_DEPTH = 300;
	/** Deepest below the ground a stockwork stays one; deeper it becomes a blob. */
	static final int STOCK_DEPTH = 450;
	/** Top and bottom of the band uranium pods are placed in. */
	static final int UNCONFORMITY_TOP = -81;
	static final int UNCONFORMITY_BOTTOM = -174;

	/** The tiers, shallow to deep, which is what a table column stands for. */
	static final int HIGH = 0, UPPER = 1, MIDDLE = 2, LOWER = 3;
	/** Weight each metal not listed in a row gets as specks. */
	static final int SPECK = 3;

	/**
	 * The body a deposit is written as.
	 *
	 * <ul>
	 *   <li>{@code ELLIPSOID} -- blob, pod, speck, seam, reef, lens: the dimensions are the radii.
	 *   <li>{@code SLAB} -- a sheet turned to a bearing: {@code radius} along it, {@code halfHeight}
	 *       down it, {@code thickness} across it.
	 *   <li>{@code SHELL} -- a hollow cylinder of {@code thickness}, optionally capped with a crown.
	 * </ul>
	 */
	enum Shape { ELLIPSOID, SLAB, SHELL }

	/** Shape, size, spread and ore fill of a deposit body. */
	enum Style {
		BLOB(Shape.ELLIPSOID, 7, 5, 4, 4, 0.25),
		POCKET(Shape.ELLIPSOID, 4, 3, 3, 2, 0.30),
		SPECK(Shape.ELLIPSOID, 2, 2, 2, 1, 0.25),
		SEAM(Shape.ELLIPSOID, 14, 8, 2, 1, 0.50),
		REEF(Shape.ELLIPSOID, 14, 8, 1, 0, 0.25),
		LENS(Shape.ELLIPSOID, 10, 8, 2, 2, 0.55),
		PODS(Shape.ELLIPSOID, 5, 3, 3, 2, 0.60),
		VEIN(Shape.SLAB, 22, 8, 22, 16, 0.40),
		STOCK(Shape.SHELL, 16, 12, 60, 40, 0.16);

		final Shape shape;
		final int radius, radiusSpread, halfHeight, halfHeightSpread;
		final double fill;

		Style(Shape shape, int radius, int radiusSpread, int halfHeight, int halfHeightSpread,
				double fill) {
			this.shape = shape;
			this.radius = radius;
			this.radiusSpread = radiusSpread;
			this.halfHeight = halfHeight;
			this.halfHeightSpread = halfHeightSpread;
			this.fill = fill;
		}
	}

	/**
	 * A metal, with its ore block for stone and for deepslate. The block is chosen at paint time
	 * from the host: the stone ore in {@link TallTerrain#STONE}, the deepslate ore in any other host.
	 */
	enum Kind {
		COAL(() -> Blocks.COAL_ORE, () -> Blocks.DEEPSLATE_COAL_ORE),
		IRON(() -> Blocks.IRON_ORE, () -> Blocks.DEEPSLATE_IRON_ORE),
		COPPER(() -> Blocks.COPPER_ORE, () -> Blocks.DEEPSLATE_COPPER_ORE),
		GOLD(() -> Blocks.GOLD_ORE, () -> Blocks.DEEPSLATE_GOLD_ORE),
		REDSTONE(() -> Blocks.REDSTONE_ORE, () -> Blocks.DEEPSLATE_REDSTONE_ORE),
		LAPIS(() -> Blocks.LAPIS_ORE, () -> Blocks.DEEPSLATE_LAPIS_ORE),
		EMERALD(() -> Blocks.EMERALD_ORE, () -> Blocks.DEEPSLATE_EMERALD_ORE),
		DIAMOND(() -> Blocks.DIAMOND_ORE, () -> Blocks.DEEPSLATE_DIAMOND_ORE),
		TIN(() -> CoreMaterials.TIN.block(Metal.Form.ORE).get(),
				() -> CoreMaterials.TIN.block(Metal.Form.DEEPSLATE_ORE).get()),
		LEAD(() -> CoreMaterials.LEAD.block(Metal.Form.ORE).get(),
				() -> CoreMaterials.LEAD.block(Metal.Form.DEEPSLATE_ORE).get()),
		URANIUM(() -> CoreMaterials.URANIUM.block(Metal.Form.ORE).get(),
				() -> CoreMaterials.URANIUM.block(Metal.Form.DEEPSLATE_ORE).get()),
		ZINC(() -> CoreMaterials.ZINC.block(Metal.Form.ORE).get(),
				() -> CoreMaterials.ZINC.block(Metal.Form.DEEPSLATE_ORE).get()),
		SILVER(() -> CoreMaterials.SILVER.block(Metal.Form.ORE).get(),
				() -> CoreMaterials.SILVER.block(Metal.Form.DEEPSLATE_ORE).get()),
		NICKEL(() -> CoreMaterials.NICKEL.block(Metal.Form.ORE).get(),
				() -> CoreMaterials.NICKEL.block(Metal.Form.DEEPSLATE_ORE).get()),
		CHROMIUM(() -> CoreMaterials.CHROMIUM.block(Metal.Form.ORE).get(),
				() -> CoreMaterials.CHROMIUM.block(Metal.Form.DEEPSLATE_ORE).get()),
		COBALT(() -> CoreMaterials.COBALT.block(Metal.Form.ORE).get(),
				() -> CoreMaterials.COBALT.block(Metal.Form.DEEPSLATE_ORE).get()),
		MANGANESE(() -> CoreMaterials.MANGANESE.block(Metal.Form.ORE).get(),
				() -> CoreMaterials.MANGANESE.block(Metal.Form.DEEPSLATE_ORE).get());

		/** The ore block for a stone host. */
		private final Supplier<Block> stone;
		/** The ore block for any other host. */
		private final Supplier<Block> deepslate;
		private volatile @Nullable BlockState stoneOre, deepOre;

		Kind(Supplier<Block> stone, Supplier<Block> deepslate) {
			this.stone = stone;
			this.deepslate = deepslate;
		}

		/** The deepslate ore, resolved on first use. */
		BlockState ore() {
			BlockState o = deepOre;
			// Two threads can both resolve this at once; both store the same default state, so the
			// race only repeats the lookup.
			if (o == null) deepOre = o = deepslate.get().defaultBlockState();
			return o;
		}

		/** The ore that fits the host: the stone ore in stone, the deepslate ore elsewhere. */
		BlockState ore(BlockState host) {
			// The host is compared by identity, so only that exact state gets the stone ore; any
			// other state, even another state of the same block, gets the deepslate ore.
			if (host != TallTerrain.STONE) return ore();
			BlockState o = stoneOre;
			if (o == null) stoneOre = o = stone.get().defaultBlockState();
			return o;
		}
	}

	/** A weight in a setting's table: an ore, or {@code kind == null} for barren crust. */
	record Pick(Kind kind, int weight, Style style) {}

	/**
	 * One placed deposit: its centre, radii, metal and style, and for slabs and shells the
	 * thickness, the bearing as cosine and sine, and whether a shell is capped.
	 */
	record Deposit(int x, int y, int z, int rx, int ry, int rz, Kind kind, Style style,
			int thickness, float cos, float sin, boolean capped) {

		/**
		 * An axis-aligned box test on the x and z radii; for turned slabs it can take in a chunk
		 * the body misses, which costs only an empty scan.
		 */
		boolean meetsColumns(int minX, int minZ, int maxX, int maxZ) {
			return x + rx >= minX && x - rx <= maxX && z + rz >= minZ && z - rz <= maxZ;
		}

		boolean meetsHeights(int y0, int y1) {
			return y + ry >= y0 && y - ry <= y1;
		}
	}

	private final PlanetModel model;
	private final PeriodicNoise noise;
	private final int chunksX, chunksZ, wx, wz;
	/** Floor of the deep band for this world's layout. */
	final int bottom;
	/** Whether the world uses the tall layout. */
	private final boolean tallLayout;

	DeepDeposits(PlanetModel model) {
		this.model = model;
		PlanetSettings s = model.settings();
		this.noise = new PeriodicNoise(PeriodicNoise.mix(s.seed() + 3733999989L));
		this.chunksX = s.sizeX();
		this.chunksZ = s.sizeZ();
		this.wx = s.blocksX();
		this.wz = s.blocksZ();
		this.tallLayout = s.layout() == SurfaceLayout.TALL;
		this.bottom = tallLayout ? BOTTOM
				: s.layout().minY() + (s.traversableCentre() ? 16 : 0) + 8;
	}

	/** The deposits whose columns reach into a chunk, from sites up to {@link #REACH_CHUNKS} away. */
	List<Deposit> near(int chunkX, int chunkZ) {
		List<Deposit> out = new ArrayList<>(4);
		int minX = chunkX << 4, minZ = chunkZ << 4;
		for (int cx = chunkX - REACH_CHUNKS; cx <= chunkX + REACH_CHUNKS; cx++) {
			for (int cz = chunkZ - REACH_CHUNKS; cz <= chunkZ + REACH_CHUNKS; cz++) {
				Deposit d = site(cx, cz);
				// Sites within REACH_CHUNKS cover bodies up to 32 blocks out from their own chunk;
				// a body reaching further than that is cut where the search ends.
				if (d != null && d.meetsColumns(minX, minZ, minX + 15, minZ + 15)) out.add(d);
			}
		}
		return out;
	}

	/** Whether a block lies inside a deposit's body. */
	boolean inBody(Deposit d, int x, int y, int z) {
		double dy = (y - d.y()) / (double) d.ry();
		// Every shape is cut to within one half height of the centre, so this test comes before
		// the shape checks.
		if (dy < -1.0 || dy > 1.0) return false;
		double dx = x - d.x(), dz = z - d.z();
		switch (d.style().shape) {
			case ELLIPSOID: {
				double ex = dx / d.rx(), ez = dz / d.rz();
				return ex * ex + dy * dy + ez * ez <= 1.0;
			}
			case SLAB: {
				double along = (dx * d.cos() + dz * d.sin()) / d.rx();
				double across = -dx * d.sin() + dz * d.cos();
				return along * along + dy * dy <= 1.0
						&& Math.abs(across) <= d.thickness() * 0.5;
			}
			case SHELL: {
				double r2 = dx * dx + dz * dz;
				double outer2 = (double) d.rz() * d.rz();
				double inner = d.rz() - d.thickness();
				if (r2 > outer2) return false;
				if (r2 >= inner * inner) return true;
				// The same crown rule as oreAt, so both agree on which core blocks count as the
				// body.
				return d.capped() && dy > 0.55; // the crown over the hollow core, if capped
			}
		}
		return false;
	}

	/** The ore a block inside a deposit becomes, or {@code null} to keep the host. */
	@Nullable BlockState oreAt(Deposit d, int x, int y, int z, BlockState host) {
		double dy = (y - d.y()) / (double) d.ry();
		if (dy < -1.0 || dy > 1.0) return null;
		double dx = x - d.x(), dz = z - d.z();
		boolean core = false;
		switch (d.style().shape) {
			case ELLIPSOID -> {
				double ex = dx / d.rx(), ez = dz / d.rz();
				if (ex * ex + dy * dy + ez * ez > 1.0) return null;
			}
			case SLAB -> {
				double along = (dx * d.cos() + dz * d.sin()) / d.rx();
				double across = -dx * d.sin() + dz * d.cos();
				if (along * along + dy * dy > 1.0 || Math.abs(across) > d.thickness() * 0.5) return null;
			}
			case SHELL -> {
				double r2 = dx * dx + dz * dz;
				double radius = d.rz(), inner = radius - d.thickness();
				if (r2 > radius * radius) return null;
				core = r2 < inner * inner;
				// An open shell, or the part of the core at or below 0.55 of the half height,
				// keeps the host, leaving a hollow under the crown.
				if (core && (!d.capped() || dy <= 0.55)) return null;
			}
		}
		// Wrapping x and z to the planet's block size makes the fill pattern repeat with the
		// planet, like the site itself; y is mixed with a constant so that it does not hash the
		// same way as the site's coordinates.
		long h = noise.hash(Math.floorMod(x, wx), Math.floorMod(z, wz), y ^ 0x5a17);
		// Top 53 bits of the hash as a double in [0, 1).
		double roll = (h >>> 11) * (1.0 / (1L << 53));
		// The hollow core of a capped shell holds only sparse gold, at about 6 in 100 blocks,
		// whatever the deposit's own metal.
		if (core) return roll < 0.06 ? Kind.GOLD.ore(host) : null;
		if (d.style() == Style.VEIN && d.kind() == Kind.GOLD && roll < 0.004) {
			return Blocks.RAW_GOLD_BLOCK.defaultBlockState(); // a rare nugget in a gold vein
		}
		return roll < d.style().fill ? d.kind().ore(host) : null;
	}

	/**
	 * The deposit a chunk holds, or {@code null}. {@code cx}/{@code cz} are world chunks; the
	 * hash wraps them to the planet's size, so the same place always holds the same deposit.
	 */
	@Nullable Deposit site(int cx, int cz) {
		// Wrapping before hashing makes chunks a planet width apart give the same hash, so the
		// deposit repeats with the planet and seams line up at the wrap.
		int tx = Math.floorMod(cx, chunksX), tz = Math.floorMod(cz, chunksZ);
		long h = noise.hash(tx, tz, 3561);
		// Keeps about one chunk in ONE_IN: the low 16 bits as [0, 1) times 6 is under 1 only for
		// rolls below 1/6.
		if (unit(h, 0) * ONE_IN >= 1.0) return null;

		// The site sits 2 to 13 blocks into the chunk; the 4 hash bits give 0 to 15, and % 12
		// folds 12 to 15 back onto 0 to 3.
		int x = (cx << 4) + 2 + (int) ((h >>> 16) & 15) % 12;
		int z = (cz << 4) + 2 + (int) ((h >>> 20) & 15) % 12;

		TallColumn column = model.tallColumn(x, z);
		// Room in the deep band and in the high band under the cover; a band under 40 blocks is skipped.
		int roof = column.ground() - COVER;
		int deep = Math.min(TOP, roof) - bottom, high = roof - HIGH_BOTTOM;
		// A band under 40 blocks counts as no room at all, so a thin band is never picked and the
		// other band takes every site.
		if (deep < 40) deep = 0;
		if (high < 40) high = 0;
		if (deep + high == 0) return null;

		// One roll spans both bands laid end to end, so each band is chosen in proportion to its
		// room; with deep = 300 and high = 100, rolls below 0.75 land in the deep band.
		double at = unit(h, 24) * (deep + high);
		boolean up = at >= deep;
		int lo = up ? HIGH_BOTTOM : bottom;
		int ceiling = up ? roof : Math.min(TOP, roof);
		int y = lo + (int) (up ? at - deep : at);

		Pick pick = pick(TABLES.get(column.province())[tierAt(y)], unit(h, 40));
		if (pick == null) return null;
		if (column.profile().airless() && pick.kind() == Kind.COAL) return null; // no coal on airless worlds

		// Uranium pods are placed in the unconformity band.
		boolean pod = pick.kind() == Kind.URANIUM && pick.style() == Style.PODS;
		// Pods are redrawn into [-174, -81): 94 steps from -174 matches UNCONFORMITY_BOTTOM and
		// UNCONFORMITY_TOP, and the draw uses its own hash salt so the site's other rolls stay as
		// they were.
		if (pod) y = -174 + (int) (unit(noise.hash(tx, tz, 3563), 0) * 94);

		// Style, size, thickness, bearing and cap, all from a second hash of the site.
		long g = noise.hash(tx, tz, 3562);
		Style style = fit(column, pick, y);
		// Adding spread + 1 times a roll in [0, 1) gives a size from radius to radius + spread;
		// BLOB's radius is 7 to 11.
		int r = style.radius + (int) (unit(g, 0) * (style.radiusSpread + 1));
		int rz = style.shape == Shape.ELLIPSOID
				? style.radius + (int) (unit(g, 16) * (style.radiusSpread + 1)) : r;
		int ry = style.halfHeight + (int) (unit(g, 32) * (style.halfHeightSpread + 1));
		// A body needs 2 * ry of room between lo and ceiling; when the band is thinner the clamp
		// below would have an empty range, so the site is dropped first.
		if (ceiling - ry < lo + ry) return null; // the band is too thin for the body
		y = Math.clamp(y, lo + ry, ceiling - ry);
		// Pods are checked after the clamp, because clamping can pull y out of the upper tier; a
		// pod that lands in the high band or below the upper tier is dropped rather than moved.
		if (pod && (up || tierAt(y) != UPPER)) return null; // pods only in the upper deep tier
		double bearing = unit(g, 48) * Math.PI;
		int base = switch (style.shape) {
			case ELLIPSOID -> 0;
			// Slabs are 1 or 2 blocks thick and shells 4 to 6; ellipsoids get 0, since thickness
			// is read only for the other shapes.
			case SLAB -> 1 + (int) ((g >>> 8) & 1);
			case SHELL -> 4 + (int) ((g >>> 8) % 3);
		};
		// Only slabs and shells have a thickness.
		int thickness = base;
		return new Deposit(x, y, z, r, ry, rz, pick.kind(), style, thickness,
				(float) Math.cos(bearing), (float) Math.sin(bearing), ((g >>> 12) & 1) == 0);
	}

	/** Veins and stockworks too far below the ground are written as pockets and blobs instead. */
	private static Style fit(TallColumn column, Pick pick, int y) {
		int ground = column.ground();
		return switch (pick.style()) {
			// Depth is measured from the column's ground, so one height can hold a vein under low
			// ground and a pocket under high ground.
			case VEIN -> (ground - y) <= VEIN_DEPTH ? Style.VEIN : Style.POCKET;
			case STOCK -> (ground - y) <= STOCK_DEPTH ? Style.STOCK : Style.BLOB;
			default -> pick.style();
		};
	}

	/** The tier of a height, as laid out in the tall layout. */
	static int tier(int y) {
		if (y >= HIGH_BOTTOM) return HIGH;
		return y > -450 ? UPPER : y > -950 ? MIDDLE : LOWER;
	}

	/** {@link #tier}, with a shorter deep band stretched onto the tall layout's before reading it. */
	int tierAt(int y) {
		// The high band is not stretched, so heights from HIGH_BOTTOM up read their tier directly.
		if (!tallLayout && y < HIGH_BOTTOM) {
			// Stretches the shorter deep band linearly onto TOP..BOTTOM, so y = TOP stays TOP and
			// y = bottom maps to BOTTOM, and the tier thresholds cut this world's band in the same
			// proportions.
			double tallY = TOP + (y - TOP) * (double) (TOP - BOTTOM) / (TOP - bottom);
			return tallY > -450.0 ? UPPER : tallY > -950.0 ? MIDDLE : LOWER;
		}
		return tier(y);
	}

	/**
	 * A table row from kind, weight, style triples, with every metal the row does not list added
	 * as specks.
	 */
	private static Pick[] row(Object... pairs) {
		List<Pick> out = new ArrayList<>();
		EnumSet<Kind> seen = EnumSet.noneOf(Kind.class);
		for (int i = 0; i < pairs.length; i += 3) {
			Kind k = (Kind) pairs[i];
			// The arguments must come in threes of kind, Integer weight and Style; a short or
			// mistyped list throws when the class loads.
			out.add(new Pick(k, (int) pairs[i + 1], (Style) pairs[i + 2]));
			if (k != null) seen.add(k);
		}
		// Metals not in the row are added after it with weight SPECK, so a row always holds every
		// metal and a barren entry listed in the row is not last.
		for (Kind k : Kind.values()) if (!seen.contains(k)) out.add(new Pick(k, SPECK, Style.SPECK));
		return out.toArray(Pick[]::new);
	}

	private static final Kind COAL = Kind.COAL, IRON = Kind.IRON, COPPER = Kind.COPPER,
			GOLD = Kind.GOLD, REDSTONE = Kind.REDSTONE, LAPIS = Kind.LAPIS, EMERALD = Kind.EMERALD,
			DIAMOND = Kind.DIAMOND, TIN = Kind.TIN, LEAD = Kind.LEAD, URANIUM = Kind.URANIUM,
			ZINC = Kind.ZINC, SILVER = Kind.SILVER, NICKEL = Kind.NICKEL, CHROMIUM = Kind.CHROMIUM,
			COBALT = Kind.COBALT, MANGANESE = Kind.MANGANESE;
	private static final Style BLOB = Style.BLOB, POCKET = Style.POCKET, SEAM = Style.SEAM,
			REEF = Style.REEF, LENS = Style.LENS, PODS = Style.PODS, VEIN = Style.VEIN,
			STOCK = Style.STOCK;

	/** Per province, one row of picks for each tier; a {@code null} kind is barren crust. */
	private static final Map<TallColumn.Province, Pick[][]> TABLES = new EnumMap<>(TallColumn.Province.class);

	static {
		TABLES.put(TallColumn.Province.INTERIOR, new Pick[][] {
				row( // HIGH
						TIN, 30, BLOB, IRON, 15, BLOB, REDSTONE, 10, BLOB, LAPIS, 10, POCKET,
						EMERALD, 8, POCKET, GOLD, 6, POCKET),
				row( // UPPER
						IRON, 25, PODS, TIN, 20, BLOB, REDSTONE, 12, BLOB, LAPIS, 12, POCKET,
						MANGANESE, 10, SEAM, GOLD, 8, REEF, URANIUM, 2, PODS),
				row( // MIDDLE
						IRON, 25, BLOB, GOLD, 20, REEF, REDSTONE, 15, BLOB, CHROMIUM, 10, SEAM,
						DIAMOND, 8, POCKET, LAPIS, 8, POCKET, TIN, 8, BLOB),
				row( // LOWER
						GOLD, 30, REEF, IRON, 30, BLOB, DIAMOND, 12, POCKET, NICKEL, 12, BLOB,
						REDSTONE, 8, BLOB)
		});
		// The high tier shared by basins and passive margins.
		Pick[] basin_high = row(
				IRON, 20, BLOB, LEAD, 15, SEAM, ZINC, 12, SEAM, COAL, 10, POCKET);
		TABLES.put(TallColumn.Province.BASIN, new Pick[][] {
				basin_high,
				row( // UPPER
						LEAD, 25, SEAM, ZINC, 20, SEAM, IRON, 18, BLOB, COPPER, 12, SEAM,
						COAL, 10, POCKET, COBALT, 6, SEAM, URANIUM, 2, PODS),
				row( // MIDDLE
						IRON, 28, BLOB, GOLD, 22, REEF, LEAD, 10, SEAM, REDSTONE, 10, BLOB,
						ZINC, 8, SEAM, COPPER, 8, SEAM),
				row( // LOWER
						GOLD, 35, REEF, IRON, 30, BLOB)
		});
		TABLES.put(TallColumn.Province.PASSIVE_MARGIN, new Pick[][] {
				basin_high,
				row( // UPPER
						IRON, 22, BLOB, LEAD, 20, SEAM, ZINC, 14, SEAM, LAPIS, 14, POCKET,
						COAL, 10, POCKET, MANGANESE, 8, SEAM),
				row( // MIDDLE
						IRON, 35, BLOB, REDSTONE, 18, BLOB, LAPIS, 12, POCKET, LEAD, 8, SEAM,
						ZINC, 6, SEAM),
				row( // LOWER
						IRON, 35, BLOB, GOLD, 25, REEF)
		});
		TABLES.put(TallColumn.Province.ACTIVE_MARGIN, new Pick[][] {
				row( // HIGH
						COPPER, 25, BLOB, GOLD, 15, POCKET, CHROMIUM, 12, PODS, NICKEL, 12,
						BLOB, LAPIS, 10, POCKET, EMERALD, 8, POCKET, IRON, 8, PODS, COBALT, 8, BLOB),
				row( // UPPER
						COPPER, 30, LENS, GOLD, 15, POCKET, CHROMIUM, 12, PODS, ZINC, 12, LENS,
						LEAD, 10, LENS, LAPIS, 10, POCKET, NICKEL, 10, BLOB, IRON, 8, PODS,
						COBALT, 8, BLOB),
				row( // MIDDLE
						COPPER, 35, LENS, GOLD, 30, POCKET, ZINC, 10, LENS, LAPIS, 10, POCKET),
				row( // LOWER
						GOLD, 45, POCKET, COPPER, 35, BLOB)
		});
		TABLES.put(TallColumn.Province.ARC, new Pick[][] {
				row( // HIGH
						COPPER, 16, STOCK, COPPER, 20, BLOB, GOLD, 22, VEIN, SILVER, 14, VEIN,
						EMERALD, 10, POCKET, REDSTONE, 8, BLOB, LAPIS, 6, POCKET, IRON, 6, POCKET),
				row( // UPPER
						COPPER, 13, STOCK, COPPER, 25, BLOB, GOLD, 30, VEIN, SILVER, 14, VEIN,
						EMERALD, 10, POCKET, REDSTONE, 8, BLOB),
				row( // MIDDLE
						COPPER, 35, BLOB, GOLD, 40, BLOB),
				row( // LOWER
						GOLD, 50, BLOB, COPPER, 35, BLOB)
		});
		Pick[] ridge = row(
				COPPER, 50, LENS, GOLD, 15, POCKET, ZINC, 12, LENS, IRON, 10, BLOB, LEAD, 6, LENS);
		// Ridges, hotspots and ocean basins use one row for all four tiers, so depth does not
		// change what they hold.
		TABLES.put(TallColumn.Province.RIDGE, new Pick[][] {ridge, ridge, ridge, ridge});
		Pick[] hotspot = row(
				IRON, 35, BLOB, COPPER, 25, BLOB, GOLD, 10, VEIN);
		TABLES.put(TallColumn.Province.HOTSPOT, new Pick[][] {hotspot, hotspot, hotspot, hotspot});
		Pick[] ocean = row(
				IRON, 20, BLOB, COPPER, 15, LENS, null, 30, BLOB);
		TABLES.put(TallColumn.Province.OCEAN_BASIN, new Pick[][] {ocean, ocean, ocean, ocean});
	}

	/** The table row for a height in this province. */
	static Pick[] row(TallColumn.Province province, int y) {
		Pick[][] p = TABLES.get(province);
		// Reads the tier from the tall layout's heights with no stretching, unlike tierAt, which
		// site uses.
		return p[tier(y)];
	}

	/** A weighted pick from the row for a province and height; {@code null} means barren crust. */
	@Nullable
	static Pick pick(TallColumn.Province province, int y, double roll) {
		return pick(row(province, y), roll);
	}

	/** {@code null} means barren crust. */
	@Nullable
	private static Pick pick(Pick[] row, double roll) {
		int total = 0;
		for (Pick p : row) total += p.weight();
		double left = roll * total;
		for (Pick p : row) {
			left -= p.weight();
			// Returns the first pick whose running weight passes roll * total; a barren pick gives
			// null.
			if (left < 0) return p.kind() == null ? null : p;
		}
		// Reached only if rounding leaves the roll at or past the total, so the last pick is
		// taken.
		Pick last = row[row.length - 1];
		return last.kind() == null ? null : last;
	}

	/** Whether a metal has a body of its own, not just specks, in the row for this province and height. */
	static boolean home(TallColumn.Province province, int y, Kind kind) {
		for (Pick p : row(province, y)) {
			if (p.kind() == kind && p.style() != Style.SPECK) return true;
		}
		return false;
	}

	/** Two bytes of the site's hash, read as [0, 1). */
	private static double unit(long hash, int shift) {
		// Takes 16 bits from the given shift, so rolls at shifts 0, 16, 32 and 48 use separate
		// bits of the same hash.
		return ((hash >>> shift) & 0xFFFF) / 65536.0;
	}
}
