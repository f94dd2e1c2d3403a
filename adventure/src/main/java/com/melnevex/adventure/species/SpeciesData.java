package com.melnevex.adventure.species;

import java.util.Objects;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Player attachments for species state and appearance, with access helpers.
 *
 * <ul>
 *   <li>{@link #STATE} the full persisted state, synced only to its owner.
 *   <li>{@link #LOOK} the appearance (<strong>species, coat</strong>), synced to every connected player.
 *   </li>
 * </ul>
 */
public final class SpeciesData {

    /**
     * All three attachment types are registered under the mod's namespace, and they only take
     * effect once register() has been called on the mod bus.
     */
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

    /**
     * The species and the state
     *
     * <strong>Synced</strong> only to the owning player.
     */
    public static final Supplier<AttachmentType<SpeciesState>> STATE = ATTACHMENTS.register(
            "species",
            () -> AttachmentType.builder(() -> SpeciesState.NEW)
                    .serialize(SpeciesState.MAP_CODEC)
                    .copyOnDeath()
                    .sync(
                            (holder, to) ->
                                    holder == to && to.connection != null,
                            SpeciesState.STREAM_CODEC)
                    .build());

    /**
     * The visual-only part of the species state,
     * synced to <strong>every</strong> connected player.
     */
    public static final Supplier<AttachmentType<SpeciesLook>> LOOK = ATTACHMENTS.register(
            "species_look",
            () -> AttachmentType.builder(() -> SpeciesLook.NONE)
                    .serialize(SpeciesLook.MAP_CODEC)
                    .copyOnDeath()
                    .sync(
                            (holder, to) ->
                                    to.connection != null,
                            SpeciesLook.STREAM_CODEC)
                    .build());

    /**
     * Kinship syncs only to its owner and survives death, the same way STATE does.
     */
    public static final Supplier<AttachmentType<Kinship>> KINSHIP = ATTACHMENTS.register(
            "kinship",
            () -> AttachmentType.builder(() -> Kinship.NONE)
                    .serialize(Kinship.MAP_CODEC)
                    .copyOnDeath()
                    .sync(
                            (holder, to) ->
                                    holder == to && to.connection != null,
                            Kinship.STREAM_CODEC)
                    .build());

    /**
     * Registers the attachment types on the mod bus.
     */
    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }

    /** The player's species state. */
    public static SpeciesState state(Player player) {
        return player.getData(STATE);
    }

    /** The player's species, or null if none or unknown. */
    public static Species species(Player player) {
        // getExistingData does not create the attachment, so a player who has no state yet gets
        // null here rather than a new default state.
        return player.getExistingData(STATE).map(SpeciesState::speciesOrNull).orElse(null);
    }

    /** Whether the player is of the given species. */
    public static boolean is(Player player, Species species) {
        return species(player) == species;
    }

    /**
     * This is the single write path for STATE, and it keeps the broadcast LOOK in step with it.
     * Writing STATE directly would leave other players seeing a stale appearance.
     */
    public static void set(ServerPlayer player, SpeciesState next) {
        SpeciesState before = state(player);
        // An equal state ends the call with no writes, so no sync is sent for it.
        if (before.equals(next)) {
            return;
        }
        player.setData(STATE, next);
        // LOOK is rewritten only when the species or the coat changes. This keeps the state
        // changes that are synced only to the owner, such as skill cooldowns, from being
        // re-broadcast to everyone.
        if (!Objects.equals(before.species(), next.species()) || before.coat() != next.coat()) {
            player.setData(LOOK, new SpeciesLook(next.species(), next.coat()));
        }
    }

    /**
     * The edit always receives the current state, which is created as SpeciesState.NEW if the
     * player has none yet. Its result then goes through set(), so the equality and LOOK checks
     * still apply.
     */
    public static void update(ServerPlayer player, UnaryOperator<SpeciesState> edit) {
        set(player, edit.apply(state(player)));
    }

    /**
     * Sets the look, only if it differs from the current one.
     */
    public static void setLook(ServerPlayer player, SpeciesLook look) {
        if (!player.getData(LOOK).equals(look)) {
            player.setData(LOOK, look);
        }
    }

    public static Kinship kinship(Player player) {
        return player.getData(KINSHIP);
    }

    private SpeciesData() {
    }
}
