package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesLook;
import com.melnevex.core.environment.LocalWeather;
import com.melnevex.core.time.LocalTime;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Shared helpers for the species kits.
 */
public final class KinB {

    /** True when the entity is a player whose look shows the given species. */
    public static boolean looks(Entity entity, Species species) {
        // A player with no look data, or a look with no species, yields null and so matches only a
        // null species.
        return entity instanceof Player player
                && player.getExistingData(SpeciesData.LOOK)
                .map(SpeciesLook::speciesOrNull)
                .orElse(null) == species;
    }

    /** True when the entity is a player whose real state is the given species. */
    public static boolean is(Entity entity, Species species) {
        return entity instanceof Player player && SpeciesData.is(player, species);
    }

    /** Reads a long from a player's state tags, the fallback when it was never set. */
    public static long getLong(Player player, String key, long fallback) {
        return SpeciesData.state(player).getLong(key, fallback);
    }

    /** Edits the species-specific tag data the kit keeps on its players. */
    public static void edit(ServerPlayer player, Consumer<CompoundTag> edit) {
        SpeciesData.update(player, state -> state.withData(edit));
    }

    /** Removes the given tags, skipping the edit entirely when none of them is there. */
    public static void clear(ServerPlayer player, String... keys) {
        CompoundTag data = SpeciesData.state(player).data();
        boolean any = false;
        // The loop checks every key with no early exit; it only needs to know whether any key is
        // present.
        for (String key : keys) any |= data.contains(key);
        // Skips the write when nothing is there, so a call that would change nothing never runs an
        // update.
        if (any) edit(player, tag -> {
            for (String key : keys) tag.remove(key);
        });
    }

    /**
     * Adds or removes a transient modifier to match whether it is wanted,
     * touching the attribute only on a change.
     */
    public static void toggle(LivingEntity entity, Holder<Attribute> attribute,
                              Identifier id, double amount,
                              AttributeModifier.Operation operation, boolean on) {
        AttributeInstance instance = entity.getAttribute(attribute);
        // An entity without this attribute is left alone rather than failing.
        if (instance == null) return;
        boolean has = instance.hasModifier(id);
        if (on && !has) {
            // Transient, so the modifier is not saved and must be reapplied by whoever calls
            // toggle.
            instance.addTransientModifier(new AttributeModifier(id, amount, operation));
        } else if (!on && has) {
            instance.removeModifier(id);
        }
    }

    /** Makes every living mob within the radius stop targeting the player. */
    public static void dropAim(ServerPlayer player, double radius) {
        ServerLevel level = player.level();
        for (Mob mob : level.getEntitiesOfClass(Mob.class,
                player.getBoundingBox().inflate(radius), LivingEntity::isAlive)) {
            if (mob.getTargetUnchecked() == player) mob.setTarget(null);
            // Brain mobs keep their attack target as a memory, so clear that too.
            @SuppressWarnings("OptionalUsedAsFieldOrParameterType")
            Optional<LivingEntity> aim =
                    mob.getBrain().getMemoryInternal(MemoryModuleType.ATTACK_TARGET);
            // A null check guards against a brain that does not register ATTACK_TARGET.
            if (aim != null && aim.orElse(null) == player) {
                mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
        }
    }

    /**
     * True when the player's eyes see a bright sky in a sky-lit dimension
     * without fixed time, and the local weather is dry with cloud below 0.6;
     * where there is no local weather, when it is not raining.
     */
    public static boolean fullSun(Player player) {
        Level level = player.level();
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        // The Nether and End, or any dimension without sky light or with fixed time, never count
        // as full sun.
        if (!level.dimensionType().hasSkyLight()
                || level.dimensionType().hasFixedTime()
                || !level.canSeeSky(eyes)
                || !LocalTime.isBright(level, eyes)) {
            return false;
        }
        LocalWeather.Conditions weather = LocalWeather.of(level, eyes);
        // Cloud at exactly 0.6 already counts as not sunny.
        return weather != null
                ? !weather.wet() && weather.cloud() < 0.6f
                : !level.isRaining();
    }

    /** Resource location in the adventure namespace. */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_adventure", path);
    }

    /** Translatable chat line: message.melnevex_adventure.<key>. */
    public static Component say(String key, Object... args) {
        return Component.translatable("message.melnevex_adventure." + key, args);
    }

    private KinB() {
    }
}
