/*
 * Describes where a condition came from as an immutable record, with two codecs: a map codec for
 * saved data and a stream codec for the network. Static factories build an origin from an entity,
 * item, block, biome, environment reading, spell or ability, stamping the game time and, for most
 * kinds, a position. The chainers return copies with one field changed. Entity origins also pass
 * through every registered describer. EffectLedger.record uses sameSource and withWhen so that a
 * source replacing its own entry keeps its onset time.
 */
package com.melnevex.core.condition;

import com.melnevex.core.MelneVexCore;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * Where a condition came from: the kind of source, its id and name, the entity behind it, a level,
 * what it acted through, where it happened, the game time, and any extra detail.
 */
public record Origin(Origin.Type type, Optional<Identifier> what, Optional<Component> name,
                     Optional<UUID> entity, int level, Optional<Identifier> via,
                     Optional<GlobalPos> where, long when, Optional<Component> detail) {

    /**
     * Every field except type is optional. A missing level reads as 0 and a missing when as 0L, so
     * data written without them still loads.
     */
    public static final MapCodec<Origin> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Type.CODEC.fieldOf("type").forGetter(Origin::type),
            Identifier.CODEC.optionalFieldOf("what").forGetter(Origin::what),
            ComponentSerialization.CODEC.optionalFieldOf("name").forGetter(Origin::name),
            UUIDUtil.CODEC.optionalFieldOf("entity").forGetter(Origin::entity),
            Codec.INT.optionalFieldOf("level", 0).forGetter(Origin::level),
            Identifier.CODEC.optionalFieldOf("via").forGetter(Origin::via),
            GlobalPos.CODEC.optionalFieldOf("where").forGetter(Origin::where),
            Codec.LONG.optionalFieldOf("when", 0L).forGetter(Origin::when),
            ComponentSerialization.CODEC.optionalFieldOf("detail").forGetter(Origin::detail)
    ).apply(i, Origin::new));

    public static final Codec<Origin> CODEC = MAP_CODEC.codec();

    /**
     * The fields go over the wire by position with no tags. The encoder and decoder must list them
     * in the same order as each other, and adding a field means changing both lists and the
     * constructor call.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Origin> STREAM_CODEC = StreamCodec.of(
            (buf, o) -> {
                Type.STREAM_CODEC.encode(buf, o.type);
                ConditionCodecs.OPTIONAL_ID.encode(buf, o.what);
                ConditionCodecs.OPTIONAL_COMPONENT.encode(buf, o.name);
                ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC).encode(buf, o.entity);
                ByteBufCodecs.VAR_INT.encode(buf, o.level);
                ConditionCodecs.OPTIONAL_ID.encode(buf, o.via);
                ByteBufCodecs.optional(GlobalPos.STREAM_CODEC).encode(buf, o.where);
                ByteBufCodecs.VAR_LONG.encode(buf, o.when);
                ConditionCodecs.OPTIONAL_COMPONENT.encode(buf, o.detail);
            },
            buf -> new Origin(
                    Type.STREAM_CODEC.decode(buf),
                    ConditionCodecs.OPTIONAL_ID.decode(buf),
                    ConditionCodecs.OPTIONAL_COMPONENT.decode(buf),
                    ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC).decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ConditionCodecs.OPTIONAL_ID.decode(buf),
                    ByteBufCodecs.optional(GlobalPos.STREAM_CODEC).decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ConditionCodecs.OPTIONAL_COMPONENT.decode(buf)
            )
    );

    /** What kind of thing caused it. */
    public enum Type implements StringRepresentable {
        /**
         * The saved form of each constant is its name in lowercase, so renaming a constant changes
         * how existing saved data reads.
         */
        ENTITY, PLAYER, BLOCK, ITEM, WORN, BIOME, ENVIRONMENT, SPELL, ABILITY, COMMAND, SELF, UNKNOWN;

        public static final Codec<Type> CODEC = StringRepresentable.fromEnum(Type::values);
        public static final StreamCodec<ByteBuf, Type> STREAM_CODEC = ConditionCodecs.enumStream(values());

        @Override
        public String getSerializedName() {
            // For example, SPELL is written as "spell".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    // -------------------------------------------------------------- describer registry

    /**
     * Lets other mods refine the origin built from a source entity. Describers run in registration
     * order; one that throws is logged and skipped.
     */
    @FunctionalInterface
    public interface Describer {
        /**
         * Receives the source after projectile resolution, so it may be an owner, together with
         * the origin built so far. Whatever it returns becomes the input to the next describer.
         */
        Origin describe(Entity source, Origin partial);
    }

    /**
     * A copy-on-write list lets describers register while of() is iterating; that loop sees the
     * list as it was when the loop began.
     */
    private static final List<Describer> DESCRIBERS = new CopyOnWriteArrayList<>();

    public static void registerDescriber(Describer describer) {
        DESCRIBERS.add(describer);
    }

    // -------------------------------------------------------------- factories

    /** Nothing known applied it. */
    public static Origin unknown(long when) {
        // Every optional field is empty and the level is 0; only the time is known.
        return new Origin(Type.UNKNOWN, Optional.empty(), Optional.empty(), Optional.empty(), 0,
                Optional.empty(), Optional.empty(), when, Optional.empty());
    }

    /** {@link #unknown(long)} at the target's current time and position. */
    public static Origin unknown(LivingEntity target) {
        return unknown(target.level().getGameTime()).at(target.level(), target.blockPosition());
    }

    /**
     * An entity source: the target itself (SELF), a player, any other entity, or unknown when there is
     * no source. Registered describers may refine the result.
     */
    public static Origin of(@Nullable Entity source, LivingEntity target) {
        // With no source, the origin is unknown but still stamped with the target's time and
        // position.
        if (source == null) {
            return unknown(target);
        }

        // a projectile answers for its owner; the projectile's type is kept as "via"
        Optional<Identifier> via = Optional.empty();
        // If the owner is the projectile itself, no swap happens. For example, an arrow shot by a
        // skeleton becomes a skeleton origin whose via is the arrow's entity type id.
        if (source instanceof TraceableEntity traced && traced.getOwner() != null && traced.getOwner() != source) {
            via = Optional.of(BuiltInRegistries.ENTITY_TYPE.getKey(source.getType()));
            source = traced.getOwner();
        }

        // The time comes from the target's level, not the source's.
        long when = target.level().getGameTime();
        Origin o;
        // Checked after owner resolution, so your own arrow yields SELF with the arrow kept in
        // via. SELF origins carry no position.
        if (source == target) {
            o = new Origin(Type.SELF, Optional.of(BuiltInRegistries.ENTITY_TYPE.getKey(source.getType())),
                    Optional.of(source.getName()), Optional.of(source.getUUID()), 0, via, Optional.empty(), when, Optional.empty());
        } else if (source instanceof Player player) {
            // The name is the game profile name as a literal, not a display or custom name. The
            // position is where the player stands at the time of the call.
            o = new Origin(Type.PLAYER, Optional.of(BuiltInRegistries.ENTITY_TYPE.getKey(player.getType())),
                    Optional.of(Component.literal(player.getGameProfile().name())), Optional.of(player.getUUID()),
                    0, via, Optional.of(GlobalPos.of(player.level().dimension(), player.blockPosition())), when, Optional.empty());
        } else {
            // A custom name wins; otherwise the entity type's description is used. ofNullable
            // means a null name leaves the field empty.
            Component name = source.hasCustomName() ? source.getCustomName() : source.getType().getDescription();
            o = new Origin(Type.ENTITY, Optional.of(BuiltInRegistries.ENTITY_TYPE.getKey(source.getType())),
                    Optional.ofNullable(name), Optional.of(source.getUUID()),
                    0, via, Optional.of(GlobalPos.of(source.level().dimension(), source.blockPosition())), when, Optional.empty());
        }

        // let registered describers refine or replace it
        for (Describer describer : DESCRIBERS) {
            // Each describer is guarded separately. If one throws, o keeps the value it had before
            // that describer, and the later describers still run.
            try {
                o = describer.describe(source, o);
            } catch (RuntimeException e) {
                MelneVexCore.LOGGER.warn("A condition origin describer failed for {}", source, e);
            }
        }
        return o;
    }

    /** Same as {@link #of} for a player source. */
    public static Origin player(Player player, LivingEntity target) {
        // A player source normally gives PLAYER, but it gives SELF when the player is also the
        // target.
        return of(player, target);
    }

    public static Origin item(ItemStack stack, LivingEntity target) {
        // The position is the target's, not the item's.
        return new Origin(Type.ITEM, Optional.of(BuiltInRegistries.ITEM.getKey(stack.getItem())),
                Optional.of(stack.getHoverName()), Optional.empty(), 0, Optional.empty(), Optional.empty(),
                target.level().getGameTime(), Optional.empty()).at(target.level(), target.blockPosition());
    }

    /** An item that is worn rather than held; carries no position. */
    public static Origin worn(ItemStack stack, LivingEntity target) {
        return new Origin(Type.WORN, Optional.of(BuiltInRegistries.ITEM.getKey(stack.getItem())),
                Optional.of(stack.getHoverName()), Optional.empty(), 0, Optional.empty(), Optional.empty(),
                target.level().getGameTime(), Optional.empty());
    }

    public static Origin block(Block block, @Nullable BlockPos pos, Level level) {
        Origin o = new Origin(Type.BLOCK, Optional.of(BuiltInRegistries.BLOCK.getKey(block)),
                Optional.of(block.getName()), Optional.empty(), 0, Optional.empty(), Optional.empty(),
                level.getGameTime(), Optional.empty());
        // A null pos leaves where empty instead of failing.
        return pos == null ? o : o.at(level, pos);
    }

    public static Origin biome(Holder<Biome> biome, BlockPos pos, Level level) {
        // A holder without a registry key gives an empty id, and the name is then empty as well.
        Optional<Identifier> id = biome.unwrapKey().map(ResourceKey::identifier);
        // The name is the vanilla biome translation key, for example biome.minecraft.plains.
        return new Origin(Type.BIOME, id, id.map(i -> Component.translatable(i.toLanguageKey("biome"))),
                Optional.empty(), 0, Optional.empty(), Optional.empty(), level.getGameTime(), Optional.empty())
                .at(level, pos);
    }

    /** An environmental source; {@code reading} is kept as the detail. */
    public static Origin environment(Identifier what, Component reading, LivingEntity target) {
        // There is no name. The reading goes in detail and the position is the target's.
        return new Origin(Type.ENVIRONMENT, Optional.of(what), Optional.empty(), Optional.empty(), 0,
                Optional.empty(), Optional.empty(), target.level().getGameTime(), Optional.of(reading))
                .at(target.level(), target.blockPosition());
    }

    public static Origin spell(Identifier spell, Component name, @Nullable Entity caster, LivingEntity target) {
        // Going through of() means describers still run for the caster, and a null caster gives an
        // UNKNOWN base carrying the target's time and position.
        Origin base = of(caster, target);
        // the spell becomes what + name; the caster's name, when known, moves to detail
        return new Origin(Type.SPELL, Optional.of(spell), Optional.of(name),
                base.entity, base.level, base.via, base.where, base.when,
                base.type == Type.UNKNOWN ? Optional.empty() : base.name);
    }

    /**
     * The entity is the user itself. There is no position or via.
     */
    public static Origin ability(Identifier ability, Component name, LivingEntity self) {
        return new Origin(Type.ABILITY, Optional.of(ability), Optional.of(name),
                Optional.of(self.getUUID()), 0, Optional.empty(), Optional.empty(), self.level().getGameTime(), Optional.empty());
    }

    // -------------------------------------------------------------- chainers (records have no "with" sugar)

    public Origin at(Level level, BlockPos pos) {
        // this.level is needed because the parameter shadows the level field. immutable() keeps a
        // mutable BlockPos that is changed later from altering the stored position.
        return new Origin(type, what, name, entity, this.level, via,
                Optional.of(GlobalPos.of(level.dimension(), pos.immutable())), when, detail);
    }

    public Origin withLevel(int level) {
        return new Origin(type, what, name, entity, level, via, where, when, detail);
    }

    public Origin withDetail(Component detail) {
        return new Origin(type, what, name, entity, level, via, where, when, Optional.of(detail));
    }

    public Origin withName(Component name) {
        return new Origin(type, what, Optional.of(name), entity, level, via, where, when, detail);
    }

    public Origin withVia(Identifier via) {
        return new Origin(type, what, name, entity, level, Optional.of(via), where, when, detail);
    }

    /**
     * EffectLedger.record calls this to carry over the onset time when the same source replaces
     * its own entry.
     */
    public Origin withWhen(long when) {
        return new Origin(type, what, name, entity, level, via, where, when, detail);
    }

    public boolean known() {
        return type != Type.UNKNOWN;
    }

    /** Whether two origins name the same source: same type, same id and same entity. */
    public boolean sameSource(Origin other) {
        // Name, level, via, where, when and detail are ignored. Two different players share the
        // same type and the same what but have different UUIDs, so they differ; two items of the
        // same kind both have an empty entity, so they count as the same source.
        return type == other.type && what.equals(other.what) && entity.equals(other.entity);
    }
}
