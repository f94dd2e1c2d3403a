package com.melnevex.environment.dive;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;

/**
 * The dive computer's readout, computed on the server and synced to the client for display.
 */
public record DiveReadout(
	int flags,
	long startTick,
	float maxDepthM,
	float ascentMps,
	// The plan:
	float ceilingM,
	int stopM,
	int noStopS,
	int toSurfaceS,
	float safeAltM,
	// The tank:
	float tankAtm,
	float oxygen,
	float helium,
	int gasS,
	int warning,
	float brokeAtM
) {
	/** Carrying the computer: draw the meter at all. */
	public static final int COMPUTER = 1;
	/** A tank on the chest. */
	public static final int TANK = 2;
	/** The body is taking breaths through the tank right now. */
	public static final int ON_TANK = 4;
	/** Currently above your ceiling. */
	public static final int ABOVE_CEILING = 8;
	/** Ascending faster than 3 m/s. */
	public static final int FAST = 16;
	/** A ceiling has been broken during this dive. */
	public static final int BROKE_CEILING = 32;
	/** High-pressure nervous syndrome has set in. */
	public static final int HPNS = 64;
	/** Too deep for anything but a hull. */
	public static final int HULL_ONLY = 128;

	/**
	 * The empty readout: no dive, no plan limits, no altitude limit, and surface air at 20.95%
	 * oxygen.
	 */
	public static final DiveReadout NONE = new DiveReadout(0, Long.MIN_VALUE,
		0, 0, 0, 0, 0, 0, Float.POSITIVE_INFINITY,
		0, 0.2095f, 0, 0, 0, 0);

	public static final StreamCodec<ByteBuf, DiveReadout> STREAM_CODEC = StreamCodec.of(
		(buf, r) -> {
			// Flags go out as one byte and come back unsigned, so only the low eight bits, up to
			// HULL_ONLY at 128, survive.
			buf.writeByte(r.flags);
			buf.writeLong(r.startTick);
			buf.writeFloat(r.maxDepthM);
			buf.writeFloat(r.ascentMps);
			buf.writeFloat(r.ceilingM);
			// Stop depth travels as a signed short, so it must stay within ±32767 metres.
			buf.writeShort(r.stopM);
			buf.writeInt(r.noStopS);
			buf.writeInt(r.toSurfaceS);
			buf.writeFloat(r.safeAltM);
			buf.writeFloat(r.tankAtm);
			buf.writeFloat(r.oxygen);
			buf.writeFloat(r.helium);
			buf.writeInt(r.gasS);
			// Warning is a byte read unsigned: tiers 0 to 3 fit.
			buf.writeByte(r.warning);
			buf.writeFloat(r.brokeAtM);
		},
		buf -> new DiveReadout(
			buf.readUnsignedByte(), buf.readLong(),
			buf.readFloat(), buf.readFloat(), buf.readFloat(),
			buf.readShort(), buf.readInt(), buf.readInt(), buf.readFloat(),
			buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readInt(),
			buf.readUnsignedByte(), buf.readFloat()));

	public boolean has(int flag) {return (flags & flag) != 0;}

	/** Whether a dive is in progress. */
	public boolean diving() {return startTick != Long.MIN_VALUE;}

	/**
	 * Ticks to whole seconds at 20 ticks per second, never negative if the clock reads earlier
	 * than the start.
	 */
	public long diveSeconds(long now) {return diving() ? Math.max(0, (now - startTick) / 20) : 0;}

	public GasMix gas() {return new GasMix(oxygen, helium);}
}
