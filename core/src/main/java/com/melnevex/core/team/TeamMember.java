package com.melnevex.core.team;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** One member, and the role they hold on that team. Has a codec so a team saves whole. */
public record TeamMember(UUID id, String name, TeamRole role) {

    public static final Codec<TeamMember> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(TeamMember::id),
            Codec.STRING.optionalFieldOf("name", "").forGetter(TeamMember::name),
            TeamRole.CODEC.optionalFieldOf("role", TeamRole.MEMBER).forGetter(TeamMember::role)
    ).apply(i, TeamMember::new));

    /**
     * The id and name are kept, so putting the result back replaces the same map entry.
     */
    public TeamMember withRole(TeamRole role) {
        return new TeamMember(id, name, role);
    }

    public TeamMember withName(String name) {
        return new TeamMember(id, name, role);
    }
}
