/*
 * Tracks how much summoned weight a caster may hold, and ties that weight to their maximum tuft.
 * capacity comes from arcana, or is MOST when CasterProgress is NONE. weight sorts an entity type
 * by its hitbox, and used adds up the weights of the caster's current summons. room and full
 * compare the two. reserve rewrites a single transient modifier on max tuft, so the share held
 * back follows the weight in use.
 */
package com.melnevex.magic.school.necromancy;

import com.melnevex.core.bond.Summons;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.MagicAttributes;
import com.melnevex.magic.progress.Grimoire;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * Command: how much a caster can hold summoned at once. Each summon weighs by
 * its size; the weight in use holds back part of the caster's tuft.
 */
public final class Command {

    /** Command with no arcana. */
    public static final int BASE = 3;
    /** The most Command anyone holds. */
    public static final int MOST = 6;
    /** Arcana per added point of Command. */
    public static final int ARCANA_PER_POINT = 10;
    /** The share of the tuft each point of Command in use holds back. */
    public static final double RESERVE_PER_POINT = 0.08;
    /** The tuft modifier the reserve stands as. */
    public static final Identifier RESERVE = Identifier.fromNamespaceAndPath("melnevex_magic", "command_reserve");

    /** Command at this arcana: 3, growing by one each ten arcana, to 6. */
    public static int capacityAt(int arcana) {
        // Integer division: arcana 25 gives 3 + 2 = 5, arcana 30 or more gives 6, and negative
        // arcana counts as zero.
        return Math.min(MOST, BASE + Math.max(0, arcana) / ARCANA_PER_POINT);
    }

    /** A caster's Command; the most there is when no progression is in force. */
    public static int capacity(ServerPlayer caster) {
        // With progression set to NONE, as the Mind test kit sets it, every caster gets MOST.
        return CasterProgress.get() == CasterProgress.NONE ? MOST : capacityAt(Grimoire.arcana(caster));
    }

    /** What a summon of this kind weighs: small ones one, a body two, the large three. */
    public static int weight(EntityType<?> type) {
        float w = type.getWidth(), h = type.getHeight();
        // Width squared times height stands for bulk: a type 1.4 wide and 1.4 tall gives about
        // 2.74 and weighs 3. A type 0.6 wide and 1.95 tall gives 0.70, but its height over 1 makes
        // it weigh 2.
        if (w * w * h > 2.0f) return 3;
        return h > 1.0f ? 2 : 1;
    }

    /** The Command a caster's summons use. */
    public static int used(UUID caster) {
        int sum = 0;
        for (Mob m : Summons.summonsOf(caster)) sum += weight(m.getType());
        return sum;
    }

    /** Whether one more of this kind fits the caster's Command. */
    public static boolean room(ServerPlayer caster, EntityType<?> type) {
        // Capacity 3 with two summons of weight 1 fits one more of weight 1 but not one of weight
        // 2.
        return used(caster.getUUID()) + weight(type) <= capacity(caster);
    }

    /** Why one more of this kind does not fit. */
    public static Component full(ServerPlayer caster, EntityType<?> type) {
        return Component.translatable("message.melnevex_magic.command.full", type.getDescription(),
                weight(type), used(caster.getUUID()), capacity(caster));
    }

    /** Set the tuft the summons in use hold back. */
    public static void reserve(ServerPlayer caster) {
        AttributeInstance max = caster.getAttribute(MagicAttributes.MAX_TUFT);
        if (max == null) return;
        // The old modifier is removed first, so a later call replaces the reserve instead of
        // stacking it; with no summons, none is added back.
        max.removeModifier(RESERVE);
        int used = used(caster.getUUID());
        if (used > 0) {
            // Each point holds back 8% of the total: weight 5 in use gives -0.4, leaving 60% of
            // max tuft.
            max.addTransientModifier(new AttributeModifier(RESERVE, -RESERVE_PER_POINT * used,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private Command() {
    }
}
