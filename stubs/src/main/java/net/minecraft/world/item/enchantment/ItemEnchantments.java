// Stand-in for Minecraft's net.minecraft.world.item.enchantment.ItemEnchantments
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;

/** The enchantments on an item stack, with their levels. */
public record ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public ItemEnchantments {
        levels = Map.copyOf(levels);
    }

    /** The level of {@code enchantment}, 0 when absent. */
    public int getLevel(Holder<Enchantment> enchantment) {
        for (Map.Entry<Holder<Enchantment>, Integer> e : levels.entrySet()) {
            // Minecraft looks the holder itself up, while this stub matches any holder whose value
            // is the same enchantment object.
            if (e.getKey().value() == enchantment.value()) return e.getValue();
        }
        return 0;
    }

    /** These enchantments with {@code enchantment} set to {@code level} (removed at 0 or below). */
    public ItemEnchantments with(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> out = new LinkedHashMap<>();
        levels.forEach((k, v) -> {
            if (k.value() != enchantment.value()) out.put(k, v);
        });
        if (level > 0) out.put(enchantment, level);
        return new ItemEnchantments(out);
    }
}
