package com.melnevex.core.client.sight;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.sight.SightOre;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Small pieces of Sight art: the eye, and the item each ore is shown by.
 */
final class SightArt {

    private SightArt() {
    }

    /** A watching eye, centred on ({@code cx}, {@code cy}): an almond with a dark slit pupil. */
    static void eye(GuiGraphicsExtractor g, float cx, float cy, int color) {
        // two arcs -- the upper and lower lids -- plus an iris give the almond its outline
        final double top = -Math.PI / 2.0, bottom = Math.PI / 2.0, open = 0.85;
        // The upper lid is an arc centred 5.5 below the eye, drawn from -π/2-0.85 to -π/2+0.85.
        // The lower lid mirrors it from 5.5 above, so the two arcs meet in an almond.
        Ui.arc(g, cx, cy + 5.5f, 8.6f, 10.0f, top - open, top + open, color);
        Ui.arc(g, cx, cy - 5.5f, 8.6f, 10.0f, bottom - open, bottom + open, color);
        Ui.disk(g, cx, cy, 2.9f, color);
        // A thin dark bar across the iris makes the slit pupil.
        Ui.fillF(g, cx - 2.4f, cy - 0.6f, cx + 2.4f, cy + 0.6f, 0xff1c1915);
    }

    /**
     * The item an ore draws as: its icon item when it names one, else the first non-deepslate
     * member of its tag, else any member. Empty when the tag has no members.
     */
    static ItemStack item(SightOre ore) {
        if (ore.icon() != null) {
            Item item = BuiltInRegistries.ITEM.getValue(ore.icon());
            // An icon id that is not in the registry resolves to air, so the code falls through to
            // the tag.
            if (item != Items.AIR) {
                return new ItemStack(item);
            }
        }
        return BuiltInRegistries.BLOCK.get(ore.tag())
                .flatMap(set -> set.stream()
                        .map(Holder::value)
                        .filter(b -> !BuiltInRegistries.BLOCK.getKey(b).getPath().startsWith("deepslate_"))
                        .findFirst()
                        .or(() -> set.stream().map(Holder::value).findFirst()))
                .map(b -> new ItemStack(b.asItem()))
                .orElse(ItemStack.EMPTY);
    }
}
