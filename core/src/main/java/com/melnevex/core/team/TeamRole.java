package com.melnevex.core.team;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;

/** What one player may do in their team, from LEADER down to GUEST. */
public enum TeamRole implements StringRepresentable {
    LEADER("leader"),
    INVITER("inviter"),
    MEMBER("member"),
    GUEST("guest");

    /**
     * Stored by serialized name, so saved data survives a reorder of the constants but not a
     * rename.
     */
    public static final Codec<TeamRole> CODEC = StringRepresentable.fromEnum(TeamRole::values);

    /**
     * Encoded by ordinal, so the order LEADER, INVITER, MEMBER, GUEST is part of the wire format;
     * reordering changes every role sent.
     */
    public static final StreamCodec<ByteBuf, TeamRole> STREAM_CODEC = ByteBufCodecs.idMapper(
            TeamRole::byId, Enum::ordinal);

    private final String name;

    TeamRole(String name) {
        this.name = name;
    }

    public static TeamRole byId(int id) {
        // An unknown id falls back to GUEST, the role with the fewest rights, so a bad byte never
        // grants more.
        return id >= 0 && id < values().length ? values()[id] : GUEST;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** Whether this role ranks at or above {@code least}; LEADER ranks highest. */
    public boolean atLeast(TeamRole least) {
        return ordinal() <= least.ordinal();
    }

    /** Translation key for the role's display name. */
    public String translationKey() {
        return "team.melnevex_core.role." + name;
    }

    /** Everyone but guests. */
    public boolean seesPositions() {
        return this != GUEST;
    }

    /** Everyone but guests. */
    public boolean sendsToTeam() {
        return this != GUEST;
    }

    /** Whether this role may invite a player into {@code other}: the leader
     *  any role below itself, the inviter only members and guests. */
    public boolean invites(TeamRole other) {
        // No role may invite someone as LEADER, so only the existing leader holds that role
        // through invitations.
        return switch (this) {
            case LEADER -> other != LEADER;
            case INVITER -> other == MEMBER || other == GUEST;
            default -> false;
        };
    }

    /** Whether this role may remove a player holding {@code other}: the
     *  leader anyone but a leader, the inviter only guests. */
    public boolean removes(TeamRole other) {
        // A leader cannot remove another leader, and members and guests cannot remove anyone.
        return switch (this) {
            case LEADER -> other != LEADER;
            case INVITER -> other == GUEST;
            default -> false;
        };
    }

    public boolean leads() {
        return this == LEADER;
    }

    public boolean moderates() {
        return this == LEADER || this == INVITER;
    }
}
