package com.melnevex.tech.computer.kernel;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.net.Nic;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * What the kernel needs from the block that hosts it: storage, power, clock and surroundings.
 */
public interface Machine {

    /**
     * The drive that is always present, unlike the removable media in bays.
     */
    DiskFilesystem internal();

    void setInternal(DiskFilesystem internal);

    /** Number of removable media bays. */
    int bays();

    /**
     * The bay index is expected to lie between zero and bays() minus one.
     */
    DiskFilesystem media(int bay);

    void setMedia(int bay, DiskFilesystem level);

    /** The kind of drive in a bay. */
    String mediaKind(int bay);

    /** The most recent diagnostic, or null when there is none. */
    default String postFault() { return null; }

    /** The kind name reported for the internal drive. */
    default String rootKind() { return "Flash"; }

    /** The world's time of day. */
    long dayTime();

    /**
     * Default clock rate; hosts override it to run faster or slower.
     */
    default int clockHz() { return 500_000; }

    /**
     * Default memory size, 65536 bytes.
     */
    default int ramBytes() { return 64 * 1024; }

    /** Network sends allowed per tick. */
    default int netSendsPerTick() { return 32; }

    /**
     * Current power draw, used alongside the stored and capacity figures below.
     */
    double watts();

    long storedMillijoules();

    long capacityMillijoules();

    boolean supplied();

    /**
     * Called by the kernel to stop the machine, for instance when supply runs out.
     */
    void switchOff();

    /** A chip seated in a bay: its capacity, name and source. */
    record Chip(int capacityBytes, String name, String source) {}

    /** The chip in a bay, or null when there is none. */
    default Chip chip(int bay) { return null; }

    /** Erase the chip in bay and write it. False if that cannot be done. */
    default boolean burn(int bay, String name, String source) { return false; }

    /** Network devices of this machine. */
    default List<Nic> nics() { return List.of(); }

    /**
     * Machines without attached devices get the empty bus rather than null.
     */
    default DeviceBus bus() { return DeviceBus.NONE; }

    /** Plays a note; false when the machine cannot. */
    default boolean playNote(String instrument, int note, float volume) { return false; }

    record Solar(boolean ready, double epochSeconds, long sequence,
                 double east, double up, double south,
                 double normalFluxWm2, double horizontalFluxWm2, double visibleFraction) {}

    record Sky(long dayTime, long day, int moonPhase, boolean raining, boolean thundering,
               String dimension, String biome, int x, int y, int z,
               int skyLight, float temperature,
               @org.jspecify.annotations.Nullable Solar solar) {

        /** A sky reading without solar data. */
        public Sky(long dayTime, long day, int moonPhase, boolean raining, boolean thundering,
                   String dimension, String biome, int x, int y, int z, int skyLight, float temperature) {
            // Solar data is left null, so callers of solar() must handle its absence.
            this(dayTime, day, moonPhase, raining, thundering, dimension, biome, x, y, z, skyLight,
                    temperature, null);
        }
    }
    /** Readings of the sky and surroundings, or null when unavailable. */
    default Sky sky() { return null; }

    /**
     * A square map of the surroundings with a colour and height per cell. {@link #NOT_LOADED} marks cells
     * that could not be read.
     */
    record Survey(int size, int[] colors, int[] heights, int centerY) {
        /**
         * Sentinel stored in a cell in place of a colour or height when that cell could not be
         * read.
         */
        public static final int NOT_LOADED = -32768;
    }

    /** Surveys the area around the machine, or null when unavailable. */
    default Survey survey(int radius) { return null; }

    /** Where the machine is: its server level and position. */
    record Place(ServerLevel level, BlockPos pos) {}

    /** Null unless this is a block entity in a server level. */
    default @Nullable Place place() {
        // Only a block entity whose level is a server level has a place; on the client side or in
        // a non-entity host this is null.
        return this instanceof BlockEntity be && be.getLevel() instanceof ServerLevel level
            ? new Place(level, be.getBlockPos()) : null;
    }

    /** Registers a company for a player; null by default. */
    default String setCompany(UUID player, String name) { return null; }

    /** The company of a player, or null. */
    default String companyOf(UUID player) { return null; }

    /** Identifies this machine by dimension and position, or by its kind when it has no place. */
    default String machineKey() {
        Place p = place();
        // Position packed with BlockPos.asLong, so two machines in one dimension share a key only
        // at the same block; machines without a place all share their kind as key.
        return p == null ? kind() : p.level().dimension().identifier() + "@" + p.pos().asLong();
    }

    /** The environment reading just above the machine, or null when it has no place. */
    default @Nullable Reading env() {
        Place p = place();
        // Reads the block above, not the machine's own block.
        return p == null ? null : Environment.read(p.level(), p.pos().above());
    }

    /** The kind of machine, "computer" by default. */
    default String kind() { return "computer"; }
}
