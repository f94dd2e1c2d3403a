/*
 * Computes the vector area of the part of a source cap on the unit sphere that stays uncovered by
 * opaque blocker caps and, when a horizon normal is given, lies inside the hemisphere around it.
 * visibleVector first settles the fully hidden and unobstructed cases and prunes blockers that
 * cannot border the visible region. It then rotates everything into a frame whose pole is the
 * source axis and turns each cap into a Circle. Pairwise intersections cut every circle into arcs;
 * arcs whose midpoints border the visible region are integrated with Circle.area, summed with
 * their sign, and rotated back. visibleFraction projects that vector onto the source axis and
 * divides by the unobstructed projected area.
 */
package com.melnevex.core.space.celestial;

import com.melnevex.core.space.orbit.Vec3d;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/** Visible-surface integral of a source cap behind opaque caps and an optional horizon, computed analytically from cap boundaries. */
public final class DiscVisibility {
    /**
     * Blocker pruning and circle intersection both loop over pairs, so work grows with the square
     * of this count.
     */
    public static final int MAX_BLOCKERS = 256;
    private static final double HALF_PI = Math.PI / 2.0;
    private static final double TAU = Math.PI * 2.0;
    /**
     * Pole of the local frame: the source circle is built around it, and Circle orients its basis
     * relative to it.
     */
    private static final Vec3d Z = new Vec3d(0.0, 0.0, 1.0);
    /**
     * Orders by radius and then axis components, so equal caps sit next to each other for the
     * duplicate skip and the pruned set has a fixed order.
     */
    private static final Comparator<Cap> ORDER = Comparator.comparingDouble(Cap::radiusRadians)
            .thenComparingDouble(c -> c.axis().x()).thenComparingDouble(c -> c.axis().y()).thenComparingDouble(c -> c.axis().z());

    private DiscVisibility() {}

    /** Compensated (Kahan) vector sum. */
    private static final class Sum {
        /**
         * Running sums per axis plus compensation terms that carry the rounding lost by the
         * previous addition.
         */
        private double x, y, z, cx, cy, cz;
        void add(Vec3d v) { double yx=v.x()-cx,n0=x+yx; cx=n0-x-yx; x=n0;
            double y0=v.y()-cy,n1=y+y0; cy=n1-y-y0; y=n1; double z0=v.z()-cz,n2=z+z0; cz=n2-z-z0; z=n2; }
        /**
         * Adding 0.0 turns a negative zero into positive zero, so an exactly cancelled component
         * comes back as +0.0.
         */
        Vec3d vector() { return new Vec3d(x + 0.0, y + 0.0, z + 0.0); }
    }

    private record Basis(Vec3d x, Vec3d y, Vec3d z) {
        /**
         * Crosses z with the coordinate axis on which z has its smallest component, ties going to
         * x and then y, so the cross product stays well away from zero; for z=(0,0,1) it picks
         * (1,0,0), giving x=(0,1,0) and y=(-1,0,0).
         */
        static Basis of(Vec3d z) {
            Vec3d r = Math.abs(z.x()) <= Math.abs(z.y()) && Math.abs(z.x()) <= Math.abs(z.z()) ? new Vec3d(1,0,0)
                    : Math.abs(z.y()) <= Math.abs(z.z()) ? new Vec3d(0,1,0) : Z;
            Vec3d x = z.cross(r).normalise();
            return new Basis(x, z.cross(x).normalise(), z);
        }
    }

    public record Cap(Vec3d axis, double radiusRadians) {
        /**
         * The axis is normalised and must already be within 1e-9 of unit length; radii lie in (0,
         * pi/2], so pi/2 is a hemisphere.
         */
        public Cap { axis = unit(axis); if (!Double.isFinite(radiusRadians) || radiusRadians <= 0 || radiusRadians > HALF_PI) throw new IllegalArgumentException("cap radius must be positive and at most pi/2"); }
    }

    private static final class Circle {
        /**
         * sign is +1 for the source and horizon circles, whose interiors are kept, and -1 for
         * blockers, whose interiors are removed; cuts holds boundary angles in this circle's
         * basis.
         */
        final Cap cap; final int sign; final double sine, cosine; final Basis basis;
        /**
         * The seed cut at pi makes a circle with no crossings yield one arc from -pi to pi, which
         * area treats as the full circle.
         */
        final List<Double> cuts = new ArrayList<>(List.of(Math.PI));
        Circle(Cap cap, int sign) {
            this.cap = cap; this.sign = sign; sine = StrictMath.sin(cap.radiusRadians());
            // cos(pi/2) in doubles is not exactly zero, so hemispheres get an exact 0 here, which
            // intersections tests for.
            cosine = cap.radiusRadians() == HALF_PI ? 0.0 : StrictMath.cos(cap.radiusRadians());
            Vec3d r = cap.axis().cross(Z); double s = length(r);
            // x points from the axis toward Z, so angle 0 is the circle's point nearest Z; an axis
            // parallel to Z falls back to Basis.of.
            basis = s == 0 ? Basis.of(cap.axis()) : new Basis(r.scale(1/s).cross(cap.axis()).normalise(), cap.axis().cross(r.scale(1/s).cross(cap.axis()).normalise()).normalise(), cap.axis());
        }
        /**
         * sinePhase and cosinePhase return exact zeros at the quarter angles, so points there
         * carry no stray components.
         */
        Vec3d point(double t) { return cap.axis().scale(cosine).addScaled(basis.x, sine * cosinePhase(t)).addScaled(basis.y, sine * sinePhase(t)); }
        /**
         * Strict comparison, so a point on this circle's own boundary counts as outside.
         */
        boolean inside(Vec3d p) { return separation(cap.axis(), p) < cap.radiusRadians(); }
        /**
         * Projects the crossing point onto the basis to get its angle; atan2 returns a value in
         * [-pi, pi], and adding 0.0 removes a negative zero.
         */
        void cut(Vec3d p) { Vec3d t = p.subtract(cap.axis().scale(cosine)); double a = StrictMath.atan2(t.dot(basis.y), t.dot(basis.x)); cuts.add(a + 0.0); }
        Vec3d area(double start, double end) {
            // A full turn returns the whole disc's vector area, pi times sine squared along the
            // axis.
            double sweep = end - start; if (sweep == TAU) return cap.axis().scale(Math.PI * sine * sine);
            // q is p minus the pole (0,0,1); for positive z its last component uses
            // -(x²+y²)/(1+z), which equals z-1 for unit p but does not cancel near the pole.
            double m = start + sweep / 2, sm = sinePhase(m); Vec3d p = point(m); Vec3d q = new Vec3d(p.x(), p.y(),
                    p.z() > 0.0 ? -(p.x() * p.x() + p.y() * p.y()) / (1.0 + p.z()) : p.z() - 1.0);
            // dq is the unit tangent at the arc midpoint.
            Vec3d dq = basis.x.scale(-sm).addScaled(basis.y, cosinePhase(m)); double h = sweep / 2.0;
            // Small sweeps use the series of sweep - 2 sin(sweep / 2) to avoid cancellation.
            double h2 = h * h;
            double sin = sweep < 0.01 ? 2.0 * h * h2 * (1.0 / 6.0 - h2 / 120.0 + h2 * h2 / 5040.0 - h2 * h2 * h2 / 362880.0) : sweep - 2.0 * StrictMath.sin(h);
            // Sums an axial term built from the sweep series with a term from q crossed with the
            // midpoint tangent, scaled by sine times sin(h).
            return cap.axis().scale(sine * sine * sin / 2.0)
                    .add(q.cross(dq).scale(sine * StrictMath.sin(h)));
        }
    }

    public static Vec3d visibleVector(Cap source, List<Cap> blockers, @Nullable Vec3d horizonNormal) {
        Objects.requireNonNull(source); Objects.requireNonNull(blockers);
        if (blockers.size() > MAX_BLOCKERS) throw new IllegalArgumentException("at most 256 opaque caps per query");
        // With d the angle between the source and horizon axes, a source wholly outside the
        // hemisphere (d - r >= pi/2) is hidden, and one wholly inside (d + r <= pi/2) cannot be
        // clipped, so the horizon is dropped; r=0.1 and d=1.0 give 1.1 <= 1.571.
        Cap hz = horizonNormal == null ? null : new Cap(horizonNormal, HALF_PI); if (hz != null) { double d=separation(source.axis(),hz.axis()); if(d-source.radiusRadians()>=HALF_PI) return Vec3d.ZERO; if(d+source.radiusRadians()<=HALF_PI) hz=null; }
        List<Cap> raw = new ArrayList<>(); for (Cap b : blockers) { Objects.requireNonNull(b); if (contains(b, source)) return Vec3d.ZERO;
            // A blocker can contain the horizon cap only by being that same hemisphere, which
            // hides the whole allowed region; kept blockers must overlap the source and any
            // horizon.
            if (hz != null && contains(b, hz)) return Vec3d.ZERO; if (!disjoint(b, source) && (hz == null || !disjoint(b, hz))) raw.add(b); }
        // Skips a cap equal to its predecessor and, below, any cap contained in a different cap,
        // since its boundary cannot border the visible region.
        raw.sort(ORDER); List<Cap> set = new ArrayList<>(); for (int i=0;i<raw.size();i++) { Cap c=raw.get(i); if(i>0&&c.equals(raw.get(i-1))) continue;
            boolean sub=false; for(Cap o:raw) if(!o.equals(c)&&contains(o,c)){sub=true;break;} if(!sub) set.add(c); }
        // Two hemispheres with exactly opposite axes cover the whole sphere.
        for (int i=0;i<set.size();i++) for (int j=i+1;j<set.size();j++) if(set.get(i).radiusRadians()==HALF_PI&&set.get(j).radiusRadians()==HALF_PI&&separation(set.get(i).axis(),set.get(j).axis())==Math.PI) return Vec3d.ZERO;
        // Unobstructed case: for radius 0.5, pi times sin(0.5)² is about pi*0.2298 ≈ 0.722 along
        // the axis.
        if(set.isEmpty()&&hz==null) return source.axis().scale(projectedArea(source));
        // In frame w the source axis is (0,0,1), so the source circle sits on Z with the same
        // radius.
        Basis w=Basis.of(source.axis()); List<Circle> loops=new ArrayList<>(); Circle star=new Circle(new Cap(Z,source.radiusRadians()),1); loops.add(star);
        Circle horizon=hz==null?null:new Circle(local(hz,w),1); if(horizon!=null)loops.add(horizon); for(Cap c:set)loops.add(new Circle(local(c,w),-1));
        for(int i=0;i<loops.size();i++)for(int j=i+1;j<loops.size();j++)intersections(loops.get(i),loops.get(j));
        // prev starts at -pi and cuts not above it are skipped, so repeated angles and a cut at
        // exactly -pi yield no empty arcs.
        Sum sum=new Sum(); for(Circle p:loops){p.cuts.sort(Double::compare); double prev=-Math.PI; for(double end:p.cuts){ if(end<=prev) continue;
            if(visibleBoundary(p,(prev+end)/2.0,star,horizon,loops)) sum.add(p.area(prev,end).scale(p.sign)); prev=end; } }
        Vec3d local=sum.vector(); if(local.equals(Vec3d.ZERO)) return Vec3d.ZERO;
        // Rotates the local sum back to world coordinates using w's axes.
        return w.x.scale(local.x()).addScaled(w.y,local.y()).addScaled(w.z,local.z());
    }

    public static double visibleFraction(Cap source, List<Cap> blockers) {
        // Very small radii make pi sin² r underflow to zero, leaving the ratio undefined.
        double total=projectedArea(Objects.requireNonNull(source)); if(total==0.0) throw new ArithmeticException("cap projected area underflows");
        // Clamping keeps rounding from leaving [0, 1]; with no blockers both sides equal pi sin²
        // r, giving 1.
        Vec3d visible=visibleVector(source,blockers,null); return Math.clamp(visible.dot(source.axis())/total,0.0,1.0);
    }
    /**
     * An arc is visible boundary when its midpoint lies inside the source and any horizon (each
     * test skipped for that circle itself) and inside no other blocker.
     */
    private static boolean visibleBoundary(Circle current, double midpoint, Circle star, @Nullable Circle horizon, List<Circle> loops) {
        Vec3d p=current.point(midpoint);
        if(current!=star&&!star.inside(p)) return false;
        if(horizon!=null&&current!=horizon&&!horizon.inside(p)) return false;
        for(Circle other:loops) if(other.sign<0&&other!=current&&other.inside(p)) return false;
        return true;
    }
    private static void intersections(Circle a, Circle b) {
        // Parallel or opposite axes give concentric circles with no crossing points.
        Vec3d c=a.cap.axis().cross(b.cap.axis()); double s=length(c); if(s==0.0) return;
        double d=StrictMath.atan2(s,a.cap.axis().dot(b.cap.axis())), ra=a.cap.radiusRadians(), rb=b.cap.radiusRadians();
        // Separate circles (d above ra+rb) or nested ones (d below |ra-rb|) have no crossings.
        if(d>ra+rb||d<StrictMath.abs(ra-rb)) return; Vec3d v=c.scale(1/s).cross(a.cap.axis());
        // ax is the chord's offset from a's circle centre along v, toward b; a zero cosine on
        // either side takes a shortened form, and the general form uses half-angle products to
        // avoid subtracting close cosines.
        double ax=b.cosine==0?-a.cosine*a.cap.axis().dot(b.cap.axis()):
                a.cosine==0?b.cosine: 2*StrictMath.sin((ra+rb)/2)*StrictMath.sin((ra-rb)/2)+a.cosine*2*square(StrictMath.sin(d/2));
        // Rounding can push ax past the circle radius sine, so it is clamped to [-sine, sine].
        ax=Math.clamp(ax/s,-a.sine,a.sine);
        // ay is the half-chord along the common normal, from a product of half-angle sines; max(0,
        // ·) absorbs small negative rounding for touching circles.
        double ay=2*StrictMath.sqrt(StrictMath.max(0,StrictMath.sin((ra+rb+d)/2)))*StrictMath.sqrt(StrictMath.max(0,StrictMath.sin((rb+(d-ra))/2)))
                 *StrictMath.sqrt(StrictMath.max(0,StrictMath.sin((ra+(d-rb))/2)))*StrictMath.sqrt(StrictMath.max(0,StrictMath.sin((ra+(rb-d))/2)))/s;
        Vec3d p=a.cap.axis().scale(a.cosine).addScaled(v,ax); Vec3d tangent=c.scale(1/s); ay=Math.min(1,ay);
        // When ay is 0 the circles touch, so only one shared point is cut into each.
        a.cut(p.addScaled(tangent,ay)); b.cut(p.addScaled(tangent,ay)); if(ay>0){a.cut(p.addScaled(tangent,-ay)); b.cut(p.addScaled(tangent,-ay));}
    }
    /**
     * Takes the axis angle from w.z via separation and its direction around w.z from the
     * projections, keeping precision near the pole; r of 0 means the axis lies along ±w.z.
     */
    private static Cap local(Cap c, Basis w) { Vec3d ca=c.axis().subtract(w.z); double x=ca.dot(w.x), y=ca.dot(w.y), r=StrictMath.hypot(x,y);
        double th=separation(c.axis(),w.z); double st=StrictMath.sin(th); return new Cap(r==0?new Vec3d(0,0,c.axis().dot(w.z)<0?-1:1):new Vec3d(st*x/r,st*y/r,StrictMath.cos(th)),c.radiusRadians()); }
    /**
     * Touching counts as contained here and as disjoint below.
     */
    private static boolean contains(Cap big,Cap small){return separation(big.axis(),small.axis())+small.radiusRadians()<=big.radiusRadians();}
    private static boolean disjoint(Cap a,Cap b){return separation(a.axis(),b.axis())>=a.radiusRadians()+b.radiusRadians();}
    /**
     * atan2 of cross length and dot product stays accurate at every angle, giving values in [0,
     * pi].
     */
    private static double separation(Vec3d a,Vec3d b){return StrictMath.atan2(length(a.cross(b)),a.dot(b));}
    private static double projectedArea(Cap c){return Math.PI*square(StrictMath.sin(c.radiusRadians()));}
    /**
     * Nested hypot avoids overflow and underflow in the squares.
     */
    private static double square(double v){return v*v;} private static double length(Vec3d v){return StrictMath.hypot(StrictMath.hypot(v.x(),v.y()),v.z());}
    /**
     * Exact zeros at 0, ±pi and ±pi/2, where sin and cos of the rounded constants would give tiny
     * nonzero values.
     */
    private static double sinePhase(double phase){return phase==0.0||StrictMath.abs(phase)==Math.PI?0.0:StrictMath.sin(phase);} private static double cosinePhase(double phase){return StrictMath.abs(phase)==HALF_PI?0.0:StrictMath.cos(phase);}
    /**
     * Rejects non-finite axes and axes further than 1e-9 from unit length, then still divides by
     * the length and adds 0.0 to clear negative zeros.
     */
    private static Vec3d unit(Vec3d value){Objects.requireNonNull(value);double l=length(value);if(!Double.isFinite(l)||StrictMath.abs(l-1)>1e-9)throw new IllegalArgumentException("finite unit cap axis required");
        return new Vec3d(value.x()/l+0.0,value.y()/l+0.0,value.z()/l+0.0);}
}
