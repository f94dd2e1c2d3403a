/*
 * Defines the actions that can be applied to a site, one record per kind, each naming its target
 * key plus the fields that kind needs. The write and read methods turn an action into bytes and
 * back. Each action is a one-byte type code followed by its fields, in a fixed order. The code is
 * the only thing that tells the kinds apart on the wire, so the encoder and decoder must agree on
 * every number and field order.
 */
package com.melnevex.tech.sim;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Something done to a site, at a tick. A machine is a key, an item a string,
 * a slot an index. Each action is written as a type byte followed by its
 * fields.
 */
public sealed interface Action permits
    Action.Put, Action.Take, Action.SetRecipe, Action.SetAvailable,
    Action.SetSupply, Action.AddRoute, Action.RemoveRoute,
    Action.SetEnabled, Action.SelectBlueprint, Action.StartRebuild,
    Action.SetStored,
    Action.Fluid, Action.SetSources, Action.AddHeat, Action.Overdrive {

    /**
     * Every kind carries a target key, and write always puts it straight after the type byte.
     */
    long target();

    /** Put on a machine slot. */
    record Put(long target, int slot, String item, int count) implements Action {}

    /** Take from a machine slot. */
    record Take(long target, int slot, int count) implements Action {}

    /** Set a machine's recipe. */
    record SetRecipe(long target, String recipe) implements Action {}

    /** Online or offline. */
    record SetAvailable(long target, boolean available) implements Action {}

    /** Drive a node's supply. */
    record SetSupply(long target, long milliwatts) implements Action {}

    /** Add a transport route. A null filter is written as a blank one. */
    record AddRoute(long target, long from, long to, String filter, int perSecond)
            implements Action {}

    /**
     * Names the route to drop by its int id, written after the target.
     */
    record RemoveRoute(long target, int routeId) implements Action {}

    /** Turn a node on or off. */
    record SetEnabled(long target, boolean enabled) implements Action {}

    /** Set a node's stored energy. */
    record SetStored(long target, long milliwattTicks) implements Action {}

    /** Change a tank's contents by delta millibuckets. */
    record Fluid(long target, int tank, int delta) implements Action {}

    /** Set a node's number of sources. */
    record SetSources(long target, int sources) implements Action {}

    /** Add heat to a node. */
    record AddHeat(long target, long millijoules) implements Action {}

    /** An overdrive: factor and the tick it lasts until. */
    record Overdrive(long target, int factor, long until) implements Action {}

    /**
     * Carries the blueprint id as a string, written with writeUTF.
     */
    record SelectBlueprint(long target, String blueprint) implements Action {}

    /**
     * The tick count is written as a four-byte int.
     */
    record StartRebuild(long target, int ticks) implements Action {}

    /**
     * Because Action is sealed and this is a pattern switch, the switch must cover every permitted
     * record. Adding a record to the permits list without a case here fails to compile. A
     * Take(target 7, slot 2, count 5) becomes 1 + 8 + 4 + 4 = 17 bytes.
     */
    static void write(Action action, DataOutput out) throws IOException {
        switch (action) {
            case Put a -> {
                out.writeByte(1);
                out.writeLong(a.target);
                out.writeInt(a.slot);
                out.writeUTF(a.item);
                out.writeInt(a.count);
            }
            case Take a -> {
                out.writeByte(2);
                out.writeLong(a.target);
                out.writeInt(a.slot);
                out.writeInt(a.count);
            }
            case SetRecipe a -> {
                out.writeByte(3);
                out.writeLong(a.target);
                out.writeUTF(a.recipe);
            }
            case SetAvailable a -> {
                out.writeByte(4);
                out.writeLong(a.target);
                out.writeBoolean(a.available);
            }
            case SetSupply a -> {
                out.writeByte(5);
                out.writeLong(a.target);
                out.writeLong(a.milliwatts);
            }
            case AddRoute a -> {
                out.writeByte(6);
                out.writeLong(a.target);
                out.writeLong(a.from);
                out.writeLong(a.to);
                // A null filter is stored as an empty string, so it reads back as "" and not null.
                // A blank filter passes every item in Catalog.passes.
                out.writeUTF(a.filter == null ? "" : a.filter);
                out.writeInt(a.perSecond);
            }
            case RemoveRoute a -> {
                out.writeByte(7);
                out.writeLong(a.target);
                out.writeInt(a.routeId);
            }
            case SetEnabled a -> {
                out.writeByte(8);
                out.writeLong(a.target);
                out.writeBoolean(a.enabled);
            }
            // The type codes do not follow the order of the permits list; SelectBlueprint is 9
            // while SetStored is 11. Renumbering a code would make read decode already-written
            // bytes as the wrong kind.
            case SelectBlueprint a -> {
                out.writeByte(9);
                out.writeLong(a.target);
                out.writeUTF(a.blueprint);
            }
            case StartRebuild a -> {
                out.writeByte(10);
                out.writeLong(a.target);
                out.writeInt(a.ticks);
            }
            case SetStored a -> {
                out.writeByte(11);
                out.writeLong(a.target);
                out.writeLong(a.milliwattTicks);
            }
            case Fluid a -> {
                out.writeByte(12);
                out.writeLong(a.target);
                // The tank index takes one byte. readByte gives it back signed, so only values
                // from -128 to 127 come back unchanged.
                out.writeByte(a.tank);
                out.writeInt(a.delta);
            }
            case SetSources a -> {
                out.writeByte(13);
                out.writeLong(a.target);
                // The source count also takes a single byte and reads back signed.
                out.writeByte(a.sources);
            }
            case AddHeat a -> {
                out.writeByte(14);
                out.writeLong(a.target);
                out.writeLong(a.millijoules);
            }
            case Overdrive a -> {
                out.writeByte(15);
                out.writeLong(a.target);
                out.writeInt(a.factor);
                out.writeLong(a.until);
            }
        }
    }

    /**
     * Reads one action in the exact layout write produces. Java evaluates constructor arguments
     * left to right, so each field is read in the same order it was written.
     */
    static Action read(DataInput in) throws IOException {
        // readByte is signed, but codes 1 to 15 are positive and read back as written.
        int type = in.readByte();
        return switch (type) {
            case 1 -> new Put(in.readLong(), in.readInt(), in.readUTF(), in.readInt());
            case 2 -> new Take(in.readLong(), in.readInt(), in.readInt());
            case 3 -> new SetRecipe(in.readLong(), in.readUTF());
            case 4 -> new SetAvailable(in.readLong(), in.readBoolean());
            case 5 -> new SetSupply(in.readLong(), in.readLong());
            case 6 -> new AddRoute(in.readLong(), in.readLong(), in.readLong(),
                in.readUTF(), in.readInt());
            case 7 -> new RemoveRoute(in.readLong(), in.readInt());
            case 8 -> new SetEnabled(in.readLong(), in.readBoolean());
            case 9 -> new SelectBlueprint(in.readLong(), in.readUTF());
            case 10 -> new StartRebuild(in.readLong(), in.readInt());
            case 11 -> new SetStored(in.readLong(), in.readLong());
            case 12 -> new Fluid(in.readLong(), in.readByte(), in.readInt());
            case 13 -> new SetSources(in.readLong(), in.readByte());
            case 14 -> new AddHeat(in.readLong(), in.readLong());
            case 15 -> new Overdrive(in.readLong(), in.readInt(), in.readLong());
            // A byte outside 1 to 15 ends decoding with an IOException that names the code, and no
            // partial action is returned.
            default -> throw new IOException("unknown action type " + type);
        };
    }
}
