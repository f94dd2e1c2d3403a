/*
 * Decides whether two entities stand together and whether one may hurt the other. chain follows
 * master links, a bond first and else a tamed owner, for up to MAX_CHAIN steps, and principal
 * takes the top of that chain. relation tries, in order, identity, a direct tie either way, a
 * shared principal, then a shared team from Teams. harm runs its own ordered checks on the two
 * principals and is applied to every incoming damage event on the server, cancelling the blows it
 * refuses.
 */
package com.melnevex.core.bond;

import com.melnevex.core.team.Team;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jspecify.annotations.Nullable;

/**
 * Who stands with whom. Every creature serves a principal: the top of its chain of masters (its
 * bond, or the owner of a tamed pet), or itself. Creatures of one principal are allies; so are
 * players who share a team, and everything they lead. Members of a team (not guests) trust one
 * another.
 *
 * <p>Blows that {@link #harm} refuses do not land.</p>
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class Allegiance {

    /** The relation of two members (not guests) of one team. */
    public static final Identifier TEAM_TRUSTED = BondKinds.id("team_trusted");
    /** The relation of players who share a team, or of what they lead. */
    public static final Identifier TEAM_ALLIED = BondKinds.id("team_allied");
    /** The relation of creatures that serve the same principal. */
    public static final Identifier SAME_PRINCIPAL = BondKinds.id("same_principal");
    /** An entity's relation to itself. */
    public static final Identifier SELF = BondKinds.id("self");
    /** No relation. */
    public static final Identifier NONE = BondKinds.id("none");

    /** What the top of a chain of masters is: its UUID, and the entity when it is around. */
    public record Principal(UUID id, @Nullable Entity entity) {
    }

    /** How one stands with another, and by what tie. */
    public record Relation(Standing standing, Identifier kind) {
    }

    /** Whether a blow may land, and why not. */
    public enum Harm {
        /** It may. */
        ALLOWED,
        /** A creature against its own side: its principal or another of its principal's. */
        OWN,
        /** A teammate, with the team's friendly fire off. */
        ALLY,
        /** A player against a player while PvP, or the rule asked about, is off. */
        PEACE;

        /**
         * Only ALLOWED lets a blow land; the other values just say which rule refused it.
         */
        public boolean allowed() {
            return this == ALLOWED;
        }
    }

    // ── chains ──────────────────────────────────────────────────────────

    /** The UUIDs of the entity's masters, nearest first; empty when it serves no one. */
    public static List<UUID> chain(Entity entity) {
        List<UUID> out = new ArrayList<>();
        Entity at = entity;
        // The walk also ends when a master is not loaded: find returns null, so that master's UUID
        // is the last one recorded. For a wolf bound to a skeleton that a player summoned, the
        // chain is the skeleton, then the player.
        for (int i = 0; i < Bonds.MAX_CHAIN && at != null; i++) {
            UUID next = masterId(at);
            // A chain that comes back on itself ends where it would repeat.
            if (next == null || next.equals(entity.getUUID()) || out.contains(next)) {
                break;
            }
            out.add(next);
            at = Bonds.find(at, next);
        }
        return out;
    }

    /** The top of the entity's chain of masters, or the entity itself. */
    public static Principal principal(Entity entity) {
        // Built on chain, so the cycle and MAX_CHAIN limits carry over.
        List<UUID> chain = chain(entity);
        if (chain.isEmpty()) {
            return new Principal(entity.getUUID(), entity);
        }
        // The last UUID is the top even when that master is unloaded; the principal's entity is
        // then null, but its id still settles alliances.
        UUID top = chain.getLast();
        return new Principal(top, Bonds.find(entity, top));
    }

    /** The direct master: a bond first, else the owner of a tamed pet. */
    private static @Nullable UUID masterId(Entity entity) {
        // A bond wins over vanilla ownership, so a tamed pet bound to someone else follows the
        // bond.
        Optional<Bond> bond = Bonds.of(entity);
        if (bond.isPresent()) {
            return bond.get().master();
        }
        if (entity instanceof OwnableEntity pet && pet.getOwner() != null) {
            return pet.getOwner().getUUID();
        }
        // Neither a bond nor a tamer means the entity heads its own chain.
        return null;
    }

    /** The kind of the direct tie of {@code creature} to its master. */
    private static Identifier tieKind(Entity creature) {
        // Called only once relation has found a direct tie; with no bond that tie must be taming,
        // so the kind falls back to OWNER's id.
        return Bonds.of(creature).map(Bond::kind).orElse(BondKinds.OWNER.id());
    }

    // ── standing ────────────────────────────────────────────────────────

    public static Relation relation(Entity a, Entity b) {
        // Comparing UUIDs as well treats two instances of one entity as the same.
        if (a == b || a.getUUID().equals(b.getUUID())) {
            return new Relation(Standing.ALLIED, SELF);
        }
        // A direct tie, either way round, names its kind.
        UUID aMaster = masterId(a);
        UUID bMaster = masterId(b);
        // b is a's direct master, so the tie's own kind names the relation, such as summon for a
        // bond of that kind.
        if (b.getUUID().equals(aMaster)) {
            return new Relation(Standing.ALLIED, tieKind(a));
        }
        if (a.getUUID().equals(bMaster)) {
            return new Relation(Standing.ALLIED, tieKind(b));
        }
        Principal pa = principal(a);
        Principal pb = principal(b);
        // Two pets of one owner share that owner as principal, so they are allied as
        // SAME_PRINCIPAL with no tie between them.
        if (pa.id().equals(pb.id())) {
            return new Relation(Standing.ALLIED, SAME_PRINCIPAL);
        }
        // The team check needs a server; on a client level there is none, and a pair not tied by
        // principal falls through to NEUTRAL.
        MinecraftServer server = a.level().getServer();
        if (server != null && teamed(server, pa.id(), pb.id())) {
            // TEAM_TRUSTED is given only when both entities are themselves players; a teammate's
            // pet stays TEAM_ALLIED even if both owners are members.
            boolean players = a instanceof Player && b instanceof Player;
            return new Relation(Standing.ALLIED,
                    players && trusted(server, pa.id(), pb.id()) ? TEAM_TRUSTED : TEAM_ALLIED);
        }
        return new Relation(Standing.NEUTRAL, NONE);
    }

    /** Whether the two stand on one side. */
    public static boolean allied(Entity a, Entity b) {
        return relation(a, b).standing() == Standing.ALLIED;
    }

    /** Whether the two, players or principals by UUID, stand on one side. */
    public static boolean allied(MinecraftServer server, UUID a, UUID b) {
        // Only equal UUIDs and shared teams count here, since with bare ids there are no bonds to
        // follow.
        return a.equals(b) || teamed(server, a, b);
    }

    /** Whether the two are one, or players who are both members (not guests) of one team. */
    public static boolean trusted(Entity a, Entity b) {
        // Goes through relation, so an entity that is not a player is trusted only by itself.
        return a == b || relation(a, b).kind().equals(TEAM_TRUSTED);
    }

    /** Whether the two players are one, or both members (not guests) of one team. */
    public static boolean trusted(MinecraftServer server, UUID a, UUID b) {
        if (a.equals(b)) {
            return true;
        }
        // Both players must hold a non-guest role in the same team; being members of two different
        // shared teams is not enough.
        for (Team team : Teams.get(server).teamsOf(a)) {
            if (team.has(b) && member(team, a) && member(team, b)) {
                return true;
            }
        }
        return false;
    }

    private static boolean member(Team team, UUID player) {
        // A UUID with no role in the team counts as not a member.
        return team.role(player).map(r -> r != TeamRole.GUEST).orElse(false);
    }

    private static boolean teamed(MinecraftServer server, UUID a, UUID b) {
        return Teams.get(server).shareTeam(a, b);
    }

    // ── harm ────────────────────────────────────────────────────────────

    /**
     * Whether {@code attacker} may hurt {@code target}. A creature that serves someone never hurts
     * its own side; teammates are spared while the team's friendly fire is off; and players spare
     * players while the game's PvP rule, or the rule given, is off.
     */
    public static Harm harm(Entity attacker, Entity target, @Nullable GameRule<Boolean> rule) {
        // Harming oneself is never refused.
        if (attacker == target) {
            return Harm.ALLOWED;
        }
        Principal pa = principal(attacker);
        Principal pt = principal(target);
        // OWN needs an attacker that serves someone and a target with the same principal; a player
        // hitting their own pet passes, because the player is their own principal.
        if (!pa.id().equals(attacker.getUUID()) && pa.id().equals(pt.id())) {
            return Harm.OWN;
        }
        MinecraftServer server = attacker.level().getServer();
        // Teams are checked on principals, so one teammate's pet hitting another teammate is
        // refused as ALLY when friendly fire is off in any team they share.
        if (server != null && !pa.id().equals(pt.id())) {
            Teams teams = Teams.get(server);
            for (Team team : teams.teamsOf(pa.id())) {
                if (team.has(pt.id()) && !team.friendlyFire()) {
                    return Harm.ALLY;
                }
            }
        }
        // PEACE needs both principals to be loaded, distinct players: a player's wolf biting
        // another player counts, since the wolf's principal entity is its owner. The blow is
        // refused when PvP is off, or when the given rule is present and off.
        if (pa.entity() instanceof Player && pt.entity() instanceof Player && !pa.id().equals(pt.id())
                && attacker.level() instanceof ServerLevel level && (!level.getGameRules().get(GameRules.PVP)
                        || rule != null && !level.getGameRules().get(rule))) {
            return Harm.PEACE;
        }
        return Harm.ALLOWED;
    }

    /** Whether {@code attacker} may hurt {@code target}, with no rule asked about. */
    public static boolean mayHarm(Entity attacker, Entity target) {
        return harm(attacker, target, null).allowed();
    }

    /** Whether {@code attacker} may hurt {@code target} under {@code rule}. */
    public static boolean mayHarm(Entity attacker, Entity target, GameRule<Boolean> rule) {
        return harm(attacker, target, rule).allowed();
    }

    /** Whether {@code mob} may pick {@code target} as a foe: never itself, an ally, or one it may not hurt. */
    public static boolean mayTarget(Entity mob, Entity target) {
        // An ally is never a target even where a blow would be allowed, such as a teammate with
        // friendly fire on.
        return mob != target && !allied(mob, target) && mayHarm(mob, target);
    }

    /** Blows the allegiance refuses do not land. */
    @SubscribeEvent
    static void incoming(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        // Damage with no causing entity is never cancelled, and only the server side decides, with
        // no extra rule asked about.
        if (attacker != null && !target.level().isClientSide() && !mayHarm(attacker, target)) {
            event.setCanceled(true);
        }
    }

    private Allegiance() {}
}
