// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore
package net.minecraft.world.item.component;

import java.util.List;

import com.mojang.serialization.Codec;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

/** Extra tooltip lines an item stack carries, shown under its name. */
public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final Codec<ItemLore> CODEC = ComponentSerialization.CODEC.listOf().xmap(ItemLore::new, ItemLore::lines);

    public ItemLore(List<Component> lines) {
        // Styled lines are plain copies here; Minecraft gives them lore's italic dark purple
        // style.
        this(List.copyOf(lines), List.copyOf(lines));
    }

}
