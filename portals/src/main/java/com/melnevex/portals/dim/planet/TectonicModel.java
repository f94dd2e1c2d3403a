package com.melnevex.portals.dim.planet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SplittableRandom;
import java.util.function.DoubleBinaryOperator;

/**
 * Plate tectonics laid over the continent layout.
 *
 * <p>The world is partitioned into plates, each one continental, oceanic or
 * mixed, each drifting on its own vector across the wrapping seams.
 *
 * <p>Two fields fall out of the drift. A {@linkplain Sample boundary field} --
 * which plate owns a column, and whether two neighbouring plates are
 * converging, diverging or sliding -- and a {@linkplain #landBias bias field}
 * that tilts toward the plates' land type.
 */
public final class TectonicModel {
    /** A plate's crust type; mixed plates take their crust from the land test. */
    public enum Type {
        CONTINENTAL,
        OCEANIC,
        MIXED;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** What two touching plates do to each other. */
    public enum Boundary {
        /** No neighbouring plate: the world has fewer than two plates. */
        NONE,
        /** Converging plates with continental crust on both sides. */
        COLLISION,
        /** Converging plates where at least one side is oceanic crust. */
        SUBDUCTION,
        /** Plates pulling apart. */
        DIVERGENT,
        /** Plates sliding past each other. */
        TRANSFORM;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One plate: a seed position on the wrapping map and a drift vector whose
     * speed never drops below 0.4, so every plate moves.
     */
    public record Plate(int index, Type type, double x, double z, double motionX, double motionZ) {
    }

    /**
     * What a column sits against.
     *
     * @param plate      the plate owning the column
     * @param neighbor   the other plate across the nearest plate-pair edge, or -1
     * @param boundary   the edge relationship ({@link Boundary#NONE} when alone)
     * @param subducting the diving plate on a subduction edge, else -1
     * @param distance   block distance to that plate-pair edge
     */
    public record Sample(int plate, int neighbor, Boundary boundary, int subducting, double distance) {
    }

    /** One edge of a plate's Voronoi cell: the pair's identity and midline. */
    private record Face(int neighbor, double nx, double nz, double half) {
    }

    private final int width;
    private final int depth;
    private final List<Plate> plates;
    /** The continent layout's land test: non-negative values are land. */
    private final DoubleBinaryOperator land;
    /** Each plate's bisectors against every wrapped image of every other plate. */
    private final Face[][] faces;

    /** Plates are placed one at a time, each maximising its distance to those placed. */
    public TectonicModel(PlanetSettings settings) {
        this(settings, new ContinentModel(settings.withRivers(false)));
    }

    /** Builds the land test from an existing continent layout. */
    TectonicModel(PlanetSettings settings, ContinentModel layout) {
        this(settings, (x, z) -> layout.layout(x, z)[0]);
    }

    /** Uses one land test for both plate placement and crust typing. */
    TectonicModel(PlanetSettings settings, DoubleBinaryOperator land) {
        this(settings, land, land);
    }

    /**
     * Separate land tests: {@code placementLand} steers where plates are
     * seated, {@code land} decides the crust of mixed plates.
     */
    TectonicModel(PlanetSettings settings, DoubleBinaryOperator placementLand, DoubleBinaryOperator land) {
        this.width = settings.blocksX();
        this.depth = settings.blocksZ();
        this.land = land;
        TectonicSettings counts = settings.tectonics();
        // The seed is mixed with a fixed salt so plate placement draws a different stream from
        // other users of the same world seed.
        SplittableRandom random = new SplittableRandom(PeriodicNoise.mix(settings.seed() ^ 0x74_65_63_74_6F_6E_69_63L));
        List<Plate> placed = new ArrayList<>();
        for (int i = 0; i < counts.total(); i++) {
            Type type = i < counts.continental() ? Type.CONTINENTAL
                    : i < counts.continental() + counts.oceanic() ? Type.OCEANIC : Type.MIXED;
            double bestX = 0;
            double bestZ = 0;
            double best = -1;
            for (int attempt = 0; attempt < 64; attempt++) {
                double x = random.nextInt(width);
                double z = random.nextInt(depth);
                // Starts at the squared map diagonal so the first plate, with nothing placed,
                // scores the same for every attempt and keeps the first one.
                double score = (double) width * width + (double) depth * depth;
                for (Plate p : placed) {
                    double dx = wrap(x - p.x(), width);
                    double dz = wrap(z - p.z(), depth);
                    score = Math.min(score, dx * dx + dz * dz);
                }
                // Decided plates steer their seeds: continental seats lean
                // ashore, oceanic offshore (a soft tilt, not a rule).
                boolean onLand = placementLand.applyAsDouble(x, z) >= 0.0;
                if ((type == Type.CONTINENTAL && !onLand) || (type == Type.OCEANIC && onLand)) {
                    // Scaling the squared distance leaves a mis-seated spot able to win when it is
                    // far enough from the others.
                    score *= 0.35;
                }
                if (score > best) {
                    best = score;
                    bestX = x;
                    bestZ = z;
                }
            }
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Speed lies in [0.4, 1.0), which is what keeps every plate moving.
            double speed = 0.4 + random.nextDouble() * 0.6;
            placed.add(new Plate(i, type, bestX, bestZ, Math.cos(angle) * speed, Math.sin(angle) * speed));
        }
        this.plates = List.copyOf(placed);
        this.faces = new Face[plates.size()][];
        for (Plate a : plates) {
            List<Face> edges = new ArrayList<>();
            for (Plate other : plates) {
                if (other.index() == a.index()) {
                    continue;
                }
                // Each other plate is added in all nine wrapped images, so edges across the seams
                // are found; a plate's own images are skipped, so one plate gets no faces.
                for (int iz = -1; iz <= 1; iz++) {
                    for (int ix = -1; ix <= 1; ix++) {
                        double dx = other.x() - a.x() + ix * (double) width;
                        double dz = other.z() - a.z() + iz * (double) depth;
                        double length = Math.hypot(dx, dz);
                        // Skips coincident seeds, whose direction is undefined.
                        if (length > 1.0e-9) {
                            edges.add(new Face(other.index(), dx / length, dz / length, length * 0.5));
                        }
                    }
                }
            }
            faces[a.index()] = edges.toArray(Face[]::new);
        }
    }

    /**
     * Signed land bias from nearby plates: positive near continental plates,
     * negative near oceanic ones, weighted by a Gaussian falloff.
     */
    double landBias(double x, double z) {
        if (plates.isEmpty()) {
            return 0.0;
        }
        // Falloff width grows with the area per plate; e.g. a 1024x1024 map with 8 plates gives
        // 131072 * 0.3, about 39322.
        double scale = (double) width * depth / plates.size() * 0.3;
        double sum = 0.0;
        double weights = 0.0;
        for (Plate plate : plates) {
            double dx = wrap(x - plate.x(), width);
            double dz = wrap(z - plate.z(), depth);
            double weight = Math.exp(-(dx * dx + dz * dz) / scale);
            sum += weight * (plate.type() == Type.CONTINENTAL ? 1 : plate.type() == Type.OCEANIC ? -1 : 0);
            weights += weight;
        }
        // The floor on the weight sum avoids dividing by zero when every weight underflows far
        // from all plates.
        return 1.1 * sum / Math.max(1.0e-20, weights);
    }

    public List<Plate> plates() {
        return plates;
    }

    public int width() {
        return width;
    }

    public int depth() {
        return depth;
    }

    /** The crust under a column: its plate's type, mixed plates by land test. */
    public Type crustAt(double x, double z) {
        int owner = owner(x, z);
        // With no plates the owner is -1 and the crust reads as mixed.
        return owner < 0 ? Type.MIXED : crustAt(owner, x, z);
    }

    /** {@link #crustAt(double, double)} with the owner already known. */
    public Type crustAt(int plate, double x, double z) {
        Type type = plates.get(plate).type();
        return type == Type.MIXED
                ? (land.applyAsDouble(mod(x, width), mod(z, depth)) >= 0.0 ? Type.CONTINENTAL : Type.OCEANIC)
                : type;
    }

    /** The first-order Voronoi owner: nearest plate seat on the torus. */
    private int owner(double x, double z) {
        int owner = -1;
        double best = Double.POSITIVE_INFINITY;
        for (Plate p : plates) {
            double dx = wrap(x - p.x(), width);
            double dz = wrap(z - p.z(), depth);
            double d = dx * dx + dz * dz;
            if (d < best) {
                best = d;
                owner = p.index();
            }
        }
        return owner;
    }

    /**
     * Reads a column against its plate cell. The neighbour is the plate across
     * the nearest bisector, over every wrapped image, and the edge distance is
     * measured to that bisector.
     */
    public Sample sample(double x, double z) {
        x = mod(x, width);
        z = mod(z, depth);
        int owner = owner(x, z);
        if (plates.size() < 2) {
            return new Sample(owner, -1, Boundary.NONE, -1, Double.POSITIVE_INFINITY);
        }
        Plate a = plates.get(owner);
        double ax = wrap(a.x() - x, width);
        double az = wrap(a.z() - z, depth);
        double distance = Double.POSITIVE_INFINITY;
        double normalX = 0;
        double normalZ = 0;
        int neighbor = -1;
        for (Face face : faces[owner]) {
            // Distance from the column to the bisector; clamped at zero because float error can
            // put a column just past its own cell's edge.
            double edge = Math.max(0.0, face.half() + ax * face.nx() + az * face.nz());
            if (edge < distance) {
                distance = edge;
                neighbor = face.neighbor();
                normalX = face.nx();
                normalZ = face.nz();
            }
        }
        // A neighbour always exists here: with two or more distinct plates the owner has at least
        // one face.
        Plate other = plates.get(neighbor);
        double vx = other.motionX() - a.motionX();
        double vz = other.motionZ() - a.motionZ();
        double normal = vx * normalX + vz * normalZ;
        double tangent = Math.abs(vx * normalZ - vz * normalX);
        int subducting = -1;
        Boundary boundary;
        // Near-zero or tangent-dominated closing speed counts as sliding; e.g. tangent 1.0 needs
        // |normal| of at least 0.65.
        if (Math.abs(normal) < Math.max(0.14, tangent * 0.65)) {
            boundary = Boundary.TRANSFORM;
        } else if (normal > 0) {
            boundary = Boundary.DIVERGENT;
        } else {
            // Probe the crust 16 blocks either side of the edge to decide
            // what dives.
            double edgeX = x + normalX * distance;
            double edgeZ = z + normalZ * distance;
            Type left = crustAt(owner, edgeX - normalX * 16.0, edgeZ - normalZ * 16.0);
            Type right = crustAt(neighbor, edgeX + normalX * 16.0, edgeZ + normalZ * 16.0);
            if (left == Type.CONTINENTAL && right == Type.CONTINENTAL) {
                boundary = Boundary.COLLISION;
            } else {
                boundary = Boundary.SUBDUCTION;
                // When both sides are the same oceanic or mixed-result crust, the higher plate
                // index dives, so the choice is the same from both sides of the edge.
                subducting = left != right ? (left == Type.OCEANIC ? owner : neighbor)
                        : Math.max(owner, neighbor);
            }
        }
        return new Sample(owner, neighbor, boundary, subducting, distance);
    }

    private static double mod(double value, double span) {
        return value - Math.floor(value / span) * span;
    }

    private static double wrap(double value, double span) {
        // Folds a difference into [-span/2, span/2), the shortest offset on the wrapping map.
        return value - Math.floor(value / span + 0.5) * span;
    }
}
