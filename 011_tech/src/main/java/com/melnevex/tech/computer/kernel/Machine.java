package com.melnevex.tech.computer.kernel;

import com.melnevex.tech.computer.DiskFilesystem;
import com.melnevex.tech.computer.bus.DeviceBus;
import com.melnevex.tech.computer.net.Nic;

import java.util.List;
import java.util.UUID;

/**
 * The hardware the kernel runs on: storage, power, time and optional
 * peripherals, with defaults for everything a host may not provide.
 */
public interface Machine {
    DiskFilesystem internal();

    void setInternal(DiskFilesystem disk);

    int bays();

    DiskFilesystem media(int bay);

    void setMedia(int bay, DiskFilesystem disk);

    String mediaKind(int bay);

    long dayTime();

    double watts();

    long storedMillijoules();

    long capacityMillijoules();

    boolean supplied();

    void switchOff();

    /** Clock speed in Hz. */
    default int clockHz() {
        return 500000;
    }

    /** RAM in bytes. */
    default int ramBytes() {
        return 65536;
    }

    /**
     * POST's hardware check: null when the hardware looks sound, otherwise a reason naming
     * the fault.
     */
    default String postFault() {
        return null;
    }

    /** What the root storage is called at POST. */
    default String rootKind() {
        return "Flash";
    }

    /** What kind of machine this is. */
    default String kind() {
        return "computer";
    }

    /** How many network packets may be sent per tick. */
    default int netSendsPerTick() {
        return 32;
    }

    /** Sets the company of the given player; the default does nothing and returns null. */
    default String setCompany(UUID player, String name) {
        return null;
    }

    /** The company of the given player, or null. */
    default String companyOf(UUID player) {
        return null;
    }

    /** What is burned into a chip: its capacity, a name and the source. */
    record Chip(int capacityBytes, String name, String source) {}

    /**
     * Null means no chip is readable in that bay, which is also the default.
     */
    default Chip chip(int bay) {
        return null;
    }

    /**
     * Returns whether the burn took place; the default never burns anything.
     */
    default boolean burn(int bay, String name, String source) {
        return false;
    }

    /** The network cards fitted to this machine; empty means it has none. */
    default List<Nic> nics() {
        return List.of();
    }

    /** Whatever this machine's ports are wired to; {@link DeviceBus#NONE} by default. */
    default DeviceBus bus() {
        return DeviceBus.NONE;
    }

    /** Plays one note; the default has no speaker and returns false. */
    default boolean playNote(String instrument, int note, float volume) {
        return false;
    }

    /** What the firmware can read about the surroundings of the machine. */
    record Sky(long dayTime, long day, int moonPhase, boolean raining, boolean thundering,
               String dimension, String biome, int x, int y, int z, int skyLight,
               float temperature) {}

    /**
     * Null means the surroundings cannot be read, which is the default.
     */
    default Sky sky() {
        return null;
    }

    /** A grid of colours and heights around the machine; the default sees nothing. */
    record Survey(int size, int[] colors, int[] heights, int centerY) {
        /** Marks a cell that was not loaded. */
        public static final int NOT_LOADED = -32768;
    }

    /**
     * Null means no survey is available, which is the default for any radius.
     */
    default Survey survey(int radius) {
        return null;
    }
}
