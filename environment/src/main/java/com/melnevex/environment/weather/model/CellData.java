/*
 * Copies a Cell to and from an immutable record field for field, so of followed by toCell gives an
 * equal cell.
 */
package com.melnevex.environment.weather.model;

/** A cell as plain values, for saving and sending. */
public record CellData(int id, CellKind kind, int seed, double x, double z, float vx, float vz,
                       float radius, float aspect, float angle, float peak, float peakBorn,
                       float thunder, float wind, int age, int life, boolean forced) {

    public static CellData of(Cell c) {
        return new CellData(c.id, c.kind, c.seed, c.x, c.z, c.vx, c.vz, c.radius, c.aspect, c.angle,
                c.peak, c.peakBorn, c.thunder, c.wind, c.age, c.life, c.forced);
    }

    public Cell toCell() {
        // id, kind and seed are final in Cell and go through its constructor; every other field is
        // assigned after, so a field added to Cell must be added here and in of.
        Cell c = new Cell(id, kind, seed);
        c.x = x;
        c.z = z;
        c.vx = vx;
        c.vz = vz;
        c.radius = radius;
        c.aspect = aspect;
        c.angle = angle;
        c.peak = peak;
        c.peakBorn = peakBorn;
        c.thunder = thunder;
        c.wind = wind;
        c.age = age;
        c.life = life;
        c.forced = forced;
        return c;
    }
}
