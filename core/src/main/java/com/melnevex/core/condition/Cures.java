/*
 * Keeps the registered cures by id and, on the server, runs every cure that matches a used item
 * against the holder's conditions. Each condition a cure treats is either eased by one stage or
 * ended, and the method counts each change. onFinishUsing is the entry point that links finishing
 * an item to apply.
 */
package com.melnevex.core.condition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

/**
 * The registered cures, applied when an entity finishes eating or drinking an item.
 */
public final class Cures {

    /** Registered at mod construction, read on the server thread; keyed by cure id. */
    private static final Map<Identifier, Cure> CURES = Collections.synchronizedMap(new LinkedHashMap<>());

    private Cures() {
    }

    /** Registers a cure; one with the same id replaces the earlier one. */
    public static void register(Cure cure) {
        // LinkedHashMap keeps a replaced key in its first position, so a cure that replaces
        // another keeps the earlier cure's place in the order.
        CURES.put(cure.id(), cure);
    }

    /** Every registered cure, in registration order. */
    private static List<Cure> all() {
        synchronized (CURES) {
            // A view of a synchronized map must be read under its lock. The copy then lets the
            // cures run without holding that lock.
            return List.copyOf(CURES.values());
        }
    }

    /**
     * Applies every cure the stack is to the holder's conditions: each treated condition is eased
     * by a stage or cured. The stack itself is left as it is.
     *
     * @return how many conditions were eased or cured
     */
    public static int apply(LivingEntity holder, ItemStack stack) {
        // Only the server changes conditions, and an empty stack returns 0 before any cure is
        // checked.
        if (holder.level().isClientSide() || stack.isEmpty()) {
            return 0;
        }
        int n = 0;
        // Read once, so every stage eased in this call gets the same start time.
        long now = holder.level().getGameTime();
        for (Cure cure : all()) {
            if (!cure.matches(stack)) {
                continue;
            }
            // A snapshot, so conditions ended by an earlier cure are not visited again.
            for (Condition c : Conditions.of(holder)) {
                // Re-reads the condition, so each cure sees the stage an earlier cure left behind.
                // For example, two easing cures on one item take stage 3 to stage 1.
                Condition live = Conditions.get(holder, c.kind()).orElse(null);
                if (live == null || !cure.treats(live)) {
                    continue;
                }
                if (cure.eases()) {
                    // Eased by one stage, its stage clock starting over; never below the first.
                    if (live.stage() > 1 && Conditions.update(holder, live.kind(),
                            old -> old.withStage(old.stage() - 1).withStartedAt(now))) {
                        n++;
                    }
                } else if (Conditions.cure(holder, live.kind(), stack.getHoverName())) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Game-bus listener: whatever an entity finishes eating or drinking may cure it. */
    static void onFinishUsing(LivingEntityUseItemEvent.Finish event) {
        apply(event.getEntity(), event.getItem());
    }
}
