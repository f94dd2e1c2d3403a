/*
 * Holds one player's RPG progression; each change returns a new record. The compact constructor
 * copies the xp array to exactly Skill.COUNT entries clamped between 0 and the xp total for level
 * 50, so every construction path, codecs included, is normalised. MAP_CODEC saves xp by skill id
 * with race and ability tick; STREAM_CODEC carries only the xp values.
 */
package com.melnevex.adventure.rpg;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * All RPG progression for one player: one xp pool per skill, plus the chosen race's id ("" for
 * none) and the game tick at which its racial ability is ready again.
 */
public record RpgState(long[] skillXp, String race, long abilityReadyAt) {

    /**
     * Short arrays are padded with zeros and extra entries dropped; negatives become 0 and
     * anything above the level-50 total is cut to it.
     */
    public RpgState {
        long[] copy = new long[Skill.COUNT];
        for (int i = 0; i < Skill.COUNT && i < skillXp.length; i++) {
            copy[i] = Math.clamp(skillXp[i], 0L, Skill.totalForLevel(50));
        }
        skillXp = copy;
    }

    /** Skill xp alone: no race, ability ready. */
    public RpgState(long[] skillXp) {
        this(skillXp, "", 0L);
    }

    /**
     * Every skill at 0 xp, no race, ability ready.
     */
    public static final RpgState NEW = new RpgState(new long[Skill.COUNT]);

    /**
     * Missing fields fall back to an empty map, "" and 0; skills go through fromMap, so unknown
     * ids are dropped.
     */
    public static final MapCodec<RpgState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.LONG).optionalFieldOf("skills", Map.of()).forGetter(RpgState::skillMap),
            Codec.STRING.optionalFieldOf("race", "").forGetter(RpgState::race),
            Codec.LONG.optionalFieldOf("ability_ready_at", 0L).forGetter(RpgState::abilityReadyAt)
    ).apply(i, (skills, race, ready) -> new RpgState(fromMap(skills).skillXp, race, ready)));

    /**
     * Only xp values travel, at most 32 of them, so the receiving side always gets race "" and
     * ready tick 0.
     */
    public static final StreamCodec<ByteBuf, RpgState> STREAM_CODEC =
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(32))
                    .map(
                            xp -> new RpgState(xp.stream().mapToLong(Long::longValue).toArray()),
                            s -> Arrays.stream(s.skillXp()).boxed().toList());

    /**
     * Skills at 0 xp are omitted, so a fresh state saves an empty map.
     */
    private Map<String, Long> skillMap() {
        Map<String, Long> map = new HashMap<>();
        for (Skill s : Skill.VALUES) {
            if (skillXp[s.ordinal()] > 0) map.put(s.id(), skillXp[s.ordinal()]);
        }
        return map;
    }

    private static RpgState fromMap(Map<String, Long> skills) {
        long[] xp = new long[Skill.COUNT];
        skills.forEach((id, v) -> {
            // An id with no matching skill returns null and is skipped.
            Skill s = Skill.byId(id);
            if (s != null) xp[s.ordinal()] = v;
        });
        return new RpgState(xp);
    }

    public long xp(Skill skill) {
        return skillXp[skill.ordinal()];
    }

    public int level(Skill skill) {
        return Skill.levelFor(skillXp[skill.ordinal()]);
    }

    public RpgState plusSkill(Skill skill, long amount) {
        long[] next = skillXp.clone();
        // Negative amounts add nothing; the constructor then caps the total at the level-50 xp.
        next[skill.ordinal()] += Math.max(0, amount);
        return new RpgState(next, race, abilityReadyAt);
    }

    /** The chosen race, or null when none is chosen or the saved id is unknown. */
    public Race raceOrNull() {
        // Returns null when no race is chosen or the saved id is unknown.
        return Race.byId(race);
    }

    public RpgState withRace(Race r) {
        return new RpgState(skillXp, r.id(), abilityReadyAt);
    }

    public RpgState withAbilityReadyAt(long tick) {
        return new RpgState(skillXp, race, tick);
    }

    /**
     * A record compares arrays by reference by default, so xp is compared by content here.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RpgState s && Arrays.equals(s.skillXp, skillXp)
                && s.race.equals(race) && s.abilityReadyAt == abilityReadyAt;
    }

    @Override
    public int hashCode() {
        // Hashes the array contents so it stays consistent with equals.
        return Objects.hash(Arrays.hashCode(skillXp), race, abilityReadyAt);
    }
}
