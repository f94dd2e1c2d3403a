package com.melnevex.adventure.gear;

import com.melnevex.adventure.pack.Pack;
import com.melnevex.adventure.pack.PackData;
import com.melnevex.adventure.rpg.Modifiers;
import com.melnevex.adventure.rpg.RpgData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Gear writes a separate RPG modifier namespace and flips pack-managed backpack slots. */
public final class GearEffects {
    private GearEffects() {}

    /**
     * Rebuilds the whole "gear" modifier set from what is worn now, so calling it again after any
     * change leaves no stale bonus behind.
     */
    public static void apply(ServerPlayer player) {
        Map<Modifiers.Key, Double> wanted = new HashMap<>();
        Set<Item> legendaries = new HashSet<>();
        for (ItemStack stack : RpgData.gear(player)) {
            // Non-gear stacks and empty slots add nothing.
            if (stack.getItem() instanceof GearItem gear) {
                // Legendaries and Grand forgings count once across every slot.
                if (gear.countsOnce() && !legendaries.add(gear)) continue;
                // Bonuses sharing attribute and operation are summed into one modifier, so two
                // rings giving +0.05 crit become a single +0.1.
                for (GearItem.Bonus bonus : withInlay(stack, gear))
                    wanted.merge(new Modifiers.Key(bonus.attribute().get(), bonus.operation()), bonus.amount(), Double::sum);
            }
        }
        Modifiers.set(player, "gear", wanted);
        // Keep the pack's backpack slot count in step with the worn backpack.
        int slots = BackpackItem.slotsOf(RpgData.gear(player).get(12));
        // Written only when the count differs, so repeated applies with the same backpack leave
        // the pack data untouched.
        if (Pack.backpackSlots(player) != slots) player.setData(PackData.BACKPACK, slots);
        // Let the pet collar follow the worn state.
        PetCollar.publish(player);
    }

    /** Distinct powers being worn, whatever the slot — rings, amulet or pack. */
    public static Set<GearItem.Power> powers(List<ItemStack> gear) {
        Set<GearItem.Power> out = new HashSet<>();
        for (ItemStack stack : gear)
            if (stack.getItem() instanceof GearItem item && item.power() != GearItem.Power.NONE)
                out.add(item.power());
        return out;
    }

    /** Applies the effects of the worn powers. Forge tiers resolve through {@link GearPowers}. */
    public static void tick(ServerPlayer player) {
        // A set, so two rings with the same power still give that power once.
        Set<GearItem.Power> powers = powers(RpgData.gear(player));
        // Nothing worn with a power means no tier resolution and no effects this tick.
        if (powers.isEmpty()) return;
        GearPowers.tick(player, GearPowers.tiers(RpgData.gear(player)));

        if (powers.contains(GearItem.Power.TIDE) && player.isUnderWater()) {
            // Sixty ticks is short enough that the effects lapse soon after leaving water or
            // removing the gear.
            player.addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, 60, 0, true, false, true));
            player.addEffect(new MobEffectInstance(MobEffects.CONDUIT_POWER, 60, 0, true, false, true));
        }
        if (powers.contains(GearItem.Power.OUROBOROS) && player.tickCount % 100 == 0) {
            // Every 100 ticks, heal 1 while hurt.
            if (player.getHealth() < player.getMaxHealth()) {
                player.heal(1);
                player.level().sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 2.1, player.getZ(),
                        1, 0.2, 0.1, 0.2, 0);
            }
        }
        if (powers.contains(GearItem.Power.WARDING_LIGHT)
                && player.level().getMaxLocalRawBrightness(player.blockPosition()) < 5) {
            // Four hundred ticks of night vision; it is renewed every tick while the light stays
            // below 5.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, true));
        }
    }

    /** Collect summary totals for the gear stats page. */
    public static Map<String, Double> totals(List<ItemStack> gear) {
        // Insertion order is kept so the stats page lists totals in the order the gear slots yield
        // them.
        Map<String, Double> out = new LinkedHashMap<>();
        Set<Item> legendaries = new HashSet<>();
        for (ItemStack stack : gear) {
            if (stack.getItem() instanceof GearItem combined) {
                if (combined.countsOnce() && !legendaries.add(combined)) continue;
                for (GearItem.Bonus bonus : withInlay(stack, combined))
                    out.merge(bonus.key() + "|" + bonus.operation().name(), bonus.amount(), Double::sum);
            }
        }
        return out;
    }

    /** An inlaid item's bonuses, with the inlay's bonuses added. */
    static List<GearItem.Bonus> withInlay(ItemStack stack, GearItem gear) {
        Inlay inlay = stack.get(GearContent.INLAY.get());
        // Without an inlay the item's own list is returned as is, not copied; callers must not
        // modify it.
        if (inlay == null) return gear.bonuses();
        // Copied before adding so the item's shared bonus list is never grown by an inlay.
        List<GearItem.Bonus> out = new ArrayList<>(gear.bonuses());
        out.addAll(Inlays.bonuses(inlay));
        return out;
    }
}
