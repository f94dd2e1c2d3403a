package com.melnevex.adventure.spec;

import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.Skill;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Engineering skill.
 *
 * <ul>
 *   <li><b>What is paid for.</b> Crafting, per craft, and smelting, per item taken out — both
 *       metered by a per-player allowance. Creative and spectator players earn nothing.</li>
 *   <li><b>Overdrive</b> is paid outright, without the allowance.</li>
 * </ul>
 */
public final class Engineering {

    /* Crafting earns more per craft than smelting does per item. */
    public static final int CRAFT = 3;
    /**
     * The pay per item removed, so smelting eight items asks for 8 against the allowance.
     */
    public static final int SMELT = 1;

    /** Overdrive pays more than a craft. */
    public static final int OVERDRIVE = 15;

    /** The allowance's ceiling. */
    public static final int PER_MINUTE = 60;

    /**
     * Keyed by player UUID; entries are cleared at logout and at server stop so they do not
     * outlive the session.
     */
    private static final Map<UUID, SpecMath.Allowance> ALLOWANCE = new HashMap<>();

    static void register() {
        NeoForge.EVENT_BUS.addListener(Engineering::onCraft);
        NeoForge.EVENT_BUS.addListener(Engineering::onSmelt);
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                ALLOWANCE.remove(e.getEntity().getUUID()));
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> ALLOWANCE.clear());
    }

    private static void onCraft(final PlayerEvent.ItemCraftedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && !event.getCrafting().isEmpty()) {
            pay(player, CRAFT);
        }
    }

    private static void onSmelt(final PlayerEvent.ItemSmeltedEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getAmountRemoved() > 0) {
            // Widened to long before multiplying, which matches pay's long parameter.
            pay(player, (long) SMELT * event.getAmountRemoved());
        }
    }

    /** Paid outright, without the allowance. */
    public static void overdriven(final ServerPlayer player) {
        // Skips pay, so Overdrive is paid in creative and spectator too, and no allowance applies.
        RpgEvents.grantSkill(player, Skill.ENGINEERING, OVERDRIVE);
    }

    private static void pay(final ServerPlayer player, final long wanted) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        // Each player gets their own allowance with a ceiling of 60, measured against game time,
        // the first time they are paid.
        final long paid = ALLOWANCE
                .computeIfAbsent(player.getUUID(), u -> new SpecMath.Allowance(PER_MINUTE, 1.0))
                .take(wanted, player.level().getGameTime());
        // Nothing is granted when the allowance is spent.
        if (paid > 0) {
            RpgEvents.grantSkill(player, Skill.ENGINEERING, paid);
        }
    }

    private Engineering() {
    }
}
