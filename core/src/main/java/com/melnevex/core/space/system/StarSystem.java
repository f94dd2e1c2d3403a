package com.melnevex.core.space.system;

import com.melnevex.core.space.OrbitElements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** A whole system: its stars and everything bound to them. */
public record StarSystem(
        int generatorVersion,
        long worldSeed,
        int index,
        long seed,
        String name,
        String catalogue,
        double blocksPerAu,
        List<Star> stars,
        List<Body> bodies,
        /** Id of the home body, or null if none. */
        @Nullable String homeId) {

    public StarSystem {
        // Copied first so later changes to the caller's lists cannot reach the record, and every
        // check below runs on the copy.
        stars = List.copyOf(stars);
        bodies = List.copyOf(bodies);
        if (stars.isEmpty()) throw new IllegalArgumentException("a system needs a star");
        // Only stars after the first may be companions; primary() relies on index 0 having no
        // orbit.
        if (stars.get(0).companion()) {
            throw new IllegalArgumentException("the primary star has no orbit");
        }
        // Ids are unique across the whole system, stars and bodies both.
        Set<String> ids = new HashSet<>();
        for (Star s : stars) {
            if (!ids.add(s.id())) throw new IllegalArgumentException("duplicate id " + s.id());
        }
        for (Body b : bodies) {
            if (!ids.add(b.id())) throw new IllegalArgumentException("duplicate id " + b.id());
        }
        // Runs after all ids are collected, so a body may name a parent listed later, or another
        // body; a parent may not be the body itself only if no other entry holds that id.
        for (Body b : bodies) {
            if (!ids.contains(b.parentId())) {
                throw new IllegalArgumentException(b.id() + " orbits a missing " + b.parentId());
            }
        }
        // A home id may name a star as well as a body, but home() then returns empty because it
        // only searches bodies.
        if (homeId != null && !ids.contains(homeId)) {
            throw new IllegalArgumentException("home " + homeId + " is missing");
        }
    }

    /** The first star, which has no orbit of its own. */
    public Star primary() {
        return stars.get(0);
    }

    /**
     * Linear scan; ids are unique, so the first match is the only one.
     */
    public Optional<Star> star(String id) {
        for (Star s : stars) if (s.id().equals(id)) return Optional.of(s);
        return Optional.empty();
    }

    public Optional<Body> body(String id) {
        for (Body b : bodies) if (b.id().equals(id)) return Optional.of(b);
        return Optional.empty();
    }

    public Optional<Body> home() {
        return homeId == null ? Optional.empty() : body(homeId);
    }

    /** Bodies orbiting the given id, nearest first. */
    public List<Body> children(String id) {
        List<Body> out = new ArrayList<>();
        for (Body b : bodies) if (b.parentId().equals(id)) out.add(b);
        // Sorted by semi-major axis only, so eccentric orbits may cross in this order.
        out.sort(Comparator.comparingDouble(b -> b.orbit().semiMajorAxis()));
        return out;
    }

    /** Bodies orbiting the primary directly, without belts and black holes. */
    public List<Body> planets() {
        List<Body> out = new ArrayList<>();
        for (Body b : children(primary().id())) {
            if (b.kind() != BodyKind.BELT && b.kind() != BodyKind.BLACK_HOLE) out.add(b);
        }
        return out;
    }

    public List<Body> landable() {
        List<Body> out = new ArrayList<>();
        for (Body b : bodies) if (b.landable()) out.add(b);
        return out;
    }

    /** Gravitational parameter of a star or body. */
    public double mu(String id) {
        // Stars are searched first; ids are unique across both lists, so the order never changes
        // the result.
        Optional<Star> s = star(id);
        if (s.isPresent()) return s.get().mu();
        return body(id).orElseThrow(() -> new IllegalArgumentException("no " + id)).mu();
    }

    /**
     * The gravitational parameter an orbit is computed with: the parent, plus
     * companion stars and black holes whose orbits lie wholly inside this one.
     * For a companion star it is both stars.
     */
    public double orbitMu(String id) {
        Optional<Star> s = star(id);
        if (s.isPresent()) {
            if (!s.get().companion()) {
                throw new IllegalArgumentException("the primary does not orbit");
            }
            // A companion orbits the primary as a two-body pair, so both masses count.
            return primary().mu() + s.get().mu();
        }
        Body b = body(id).orElseThrow(() -> new IllegalArgumentException("no " + id));
        // Throws if the parent id is neither a star nor a body, which the constructor rules out.
        double mu = mu(b.parentId());
        // Companions and holes whose farthest point lies inside this orbit
        // count toward the central mass.
        if (b.parentId().equals(primary().id())) {
            for (Star c : stars) {
                OrbitElements o = c.orbit();
                // Apoapsis is a(1+e); for a=1, e=0.5 that is 1.5, so this counts only for bodies
                // whose a exceeds 1.5. The primary has a null orbit and is skipped.
                if (o != null && o.semiMajorAxis() * (1 + o.eccentricity())
                        < b.orbit().semiMajorAxis()) mu += c.mu();
            }
            for (Body c : bodies) {
                // The body itself is skipped so a black hole's own mass is not counted twice with
                // the addition below.
                if (c == b || c.kind() != BodyKind.BLACK_HOLE) continue;
                if (c.parentId().equals(primary().id())
                        && c.orbit().semiMajorAxis() * (1 + c.orbit().eccentricity())
                        < b.orbit().semiMajorAxis()) mu += c.mu();
            }
        }
        // A black hole adds its own mass too.
        if (b.kind() == BodyKind.BLACK_HOLE) mu += b.mu();
        return mu;
    }

    /** Orbital period in ticks of a star or body. */
    public double periodTicks(String id) {
        Optional<Star> s = star(id);
        OrbitElements orbit = s.isPresent() ? s.get().orbit() : body(id).orElseThrow().orbit();
        // Only the primary has no orbit; bodies always carry one.
        if (orbit == null) throw new IllegalArgumentException("the primary does not orbit");
        return orbit.periodTicks(orbitMu(id));
    }
}
