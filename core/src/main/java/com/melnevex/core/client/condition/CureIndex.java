/*
 * Maps each effect to the items whose consumable data removes it, plus a list of items that clear
 * every effect, by walking the item registry once. build() is synchronized and returns at once
 * after the first run. cures() turns the matches into Cure rows with a count of how many the
 * player carries, specific cures first and clear-all items after.
 */
package com.melnevex.core.client.condition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.consume_effects.ClearAllStatusEffectsConsumeEffect;
import net.minecraft.world.item.consume_effects.ConsumeEffect;
import net.minecraft.world.item.consume_effects.RemoveStatusEffectsConsumeEffect;

/**
 * Which items cure which effects, found by scanning what each item does when consumed rather than
 * by naming them. Built lazily on first use and kept from then on.
 */
final class CureIndex {
  private static Map<Holder<MobEffect>, List<Item>> specific;
  private static List<Item> all;

  private CureIndex() {}

  /**
   * all is assigned last, and its null check is what skips later builds.
   */
  private static synchronized void build() {
    if (all != null) {
      return;
    }
    Map<Holder<MobEffect>, List<Item>> map = new HashMap<>();
    List<Item> clears = new ArrayList<>();
    for (Item item : BuiltInRegistries.ITEM) {
      Consumable consumable = item.components().get(DataComponents.CONSUMABLE);
      if (consumable == null) {
        continue;
      }
      for (ConsumeEffect effect : consumable.onConsumeEffects()) {
        // Clear-all items are kept apart instead of being filed under every effect.
        if (effect instanceof ClearAllStatusEffectsConsumeEffect) {
          clears.add(item);
        } else if (effect instanceof RemoveStatusEffectsConsumeEffect remove) {
          for (Holder<MobEffect> e : remove.effects()) {
            // An item that removes several effects is listed under each of them.
            map.computeIfAbsent(e, k -> new ArrayList<>()).add(item);
          }
        }
      }
    }
    specific = map;
    all = clears;
  }

  static List<ConditionView.Cure> cures(Holder<MobEffect> effect, LocalPlayer player) {
    build();
    List<ConditionView.Cure> out = new ArrayList<>();
    // Effects that no item names get no specific rows.
    for (Item item : specific.getOrDefault(effect, List.of())) {
      out.add(new ConditionView.Cure(item.getDefaultInstance().getHoverName(), false, carried(player, item)));
    }
    for (Item item : all) {
      // Clear-all rows are flagged true and wrapped in text that says they end everything.
      out.add(new ConditionView.Cure(
          Component.translatable("melnevex_core.condition.cure.ends_all", item.getDefaultInstance().getHoverName()),
          true, carried(player, item)));
    }
    return out;
  }

  /** How many of the item the player carries across the whole inventory. */
  private static int carried(LocalPlayer player, Item item) {
    Inventory inventory = player.getInventory();
    int n = 0;
    // Counts over every slot, so stacks split across slots add up, e.g. 16 and 5 give 21.
    for (int i = 0; i < inventory.getContainerSize(); i++) {
      ItemStack stack = inventory.getItem(i);
      if (stack.is(item)) {
        n += stack.getCount();
      }
    }
    return n;
  }
}
