/*
 * Stores each creature's bond as a NeoForge data attachment and answers questions about it. bind
 * writes the attachment, refusing self-binding and cycles; release removes it, and the queries
 * read it back. tie joins the attachment with find, which looks the master up among online
 * players, then in the creature's own level, then in every other loaded level. Allegiance builds
 * its chains on of and find. The event handlers register the attachment type and pass GameTest
 * registration to BondGameTests.
 */
package com.melnevex.core.bond;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.jspecify.annotations.Nullable;

/**
 * Binds creatures to masters. A bond is the creature's {@link #BOND} attachment, saved with it;
 * a master may itself be bound, and the chain leads up to the {@link Allegiance#principal}.
 * Registers the attachment and the bond GameTests.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class Bonds {

    /** The longest master chain followed. */
    static final int MAX_CHAIN = 16;

    /** The creature's bond, saved with it. */
    public static final AttachmentType<Bond> BOND = AttachmentType.<Bond>builder(() -> null)
            .serialize(Bond.CODEC.fieldOf("bond"))
            .build();

    /** How a creature is tied. */
    public enum Tie {
        /** No bond. */
        UNBOUND,
        /** Bound, and its master is around. */
        BOUND,
        /** Bound to a master who is not around, and will keep. */
        AWAY,
        /** A summon whose master is gone. */
        ORPHANED
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, BondKinds.id("bond"), () -> BOND);
        // The GameTest functions go into the same registration event; the tests themselves are
        // added on RegisterGameTestsEvent.
        BondGameTests.registerFunctions(event);
    }

    @SubscribeEvent
    static void registerTests(RegisterGameTestsEvent event) {
        BondGameTests.register(event);
    }

    public static Optional<Bond> of(Entity entity) {
        // getExistingData never creates the attachment, so asking cannot leave an unbound creature
        // with a bond.
        return entity.getExistingData(BOND);
    }

    /**
     * Binds {@code creature} to {@code master}. Refused when the creature is the master, or when
     * the master is already bound, directly or further up, to the creature.
     */
    public static boolean bind(Entity creature, Entity master, BondKind kind) {
        // Refusing when the creature already stands in the master's chain prevents a cycle:
        // binding A to B while B serves A would make each the other's master.
        if (creature == master || Allegiance.chain(master).contains(creature.getUUID())) {
            return false;
        }
        // Players save their profile name; other entities save their display name.
        String name = master instanceof Player p ? p.getGameProfile().name() : master.getName().getString();
        // setData replaces any earlier bond, so binding again moves the creature to the new
        // master.
        creature.setData(BOND, new Bond(master.getUUID(), name, kind.id()));
        return true;
    }

    /** Binds {@code creature} to a master known only by UUID and name. */
    public static boolean bind(Entity creature, UUID master, String masterName, BondKind kind) {
        // Only the self case is checked, because with just a UUID there is no master entity to
        // walk a chain from.
        if (creature.getUUID().equals(master)) {
            return false;
        }
        creature.setData(BOND, new Bond(master, masterName, kind.id()));
        return true;
    }

    /** Frees the creature; false when it was not bound. */
    public static boolean release(Entity creature) {
        if (!creature.hasData(BOND)) {
            return false;
        }
        creature.removeData(BOND);
        return true;
    }

    /** Whether {@code creature} is bound directly to {@code master}. */
    public static boolean boundTo(Entity creature, Entity master) {
        // Compares UUIDs only, so it holds whether or not the master is loaded; masters further up
        // the chain do not count.
        return of(creature).map(b -> b.master().equals(master.getUUID())).orElse(false);
    }

    /** Whether the creature is bound as a summon. */
    public static boolean isSummon(Entity creature) {
        // A bond whose kind id was never registered counts as not a summon.
        return of(creature).flatMap(b -> BondKinds.get(b.kind())).map(BondKind::summon).orElse(false);
    }

    public static Tie tie(Entity creature) {
        Optional<Bond> bond = of(creature);
        if (bond.isEmpty()) {
            return Tie.UNBOUND;
        }
        // A master that is online or loaded anywhere makes the tie BOUND, whatever the bond's
        // kind.
        if (masterEntity(creature) != null) {
            return Tie.BOUND;
        }
        // With the master gone, only summon kinds are ORPHANED: a creature bound as SUBORDINATE to
        // a player who logged out is AWAY, one bound as SUMMON is ORPHANED.
        return isSummon(creature) ? Tie.ORPHANED : Tie.AWAY;
    }

    /** Whether the creature is a summon whose master is gone. */
    public static boolean orphaned(Entity creature) {
        return tie(creature) == Tie.ORPHANED;
    }

    /** The creature's master, when it is around: an online player, or an entity loaded anywhere. */
    public static @Nullable Entity masterEntity(Entity creature) {
        return of(creature).map(b -> find(creature, b.master())).orElse(null);
    }

    /** The entity with {@code id}, online or loaded in any level; null when none is. */
    static @Nullable Entity find(Entity near, UUID id) {
        MinecraftServer server = near.level().getServer();
        // A level with no server finds nothing, so client-side lookups always return null.
        if (server == null) {
            return null;
        }
        // Online players are checked first, which covers players in every dimension with one
        // lookup.
        Player player = server.getPlayerList().getPlayer(id);
        if (player != null) {
            return player;
        }
        // Records the creature's own level, which is searched first, so the sweep below does not
        // search it again.
        Set<ServerLevel> tried = new HashSet<>();
        if (near.level() instanceof ServerLevel level) {
            tried.add(level);
            Entity found = level.getEntity(id);
            if (found != null) {
                return found;
            }
        }
        for (ServerLevel level : server.getAllLevels()) {
            // Set.add returns false for a level already searched, which skips it.
            if (tried.add(level)) {
                Entity found = level.getEntity(id);
                if (found != null) {
                    return found;
                }
            }
        }
        // Only loaded entities are found, so a master in unloaded chunks reads as absent.
        return null;
    }

    private Bonds() {}
}
