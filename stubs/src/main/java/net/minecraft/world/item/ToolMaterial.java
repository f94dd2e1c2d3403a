// Stand-in for Minecraft's net.minecraft.world.item.ToolMaterial
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** What a tool is made of: what it cannot mine, how long it lasts, how fast and hard it works. */
public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops, int durability, float speed, float attackDamageBonus,
        int enchantmentValue, TagKey<Item> repairItems) {
    public static final ToolMaterial WOOD = new ToolMaterial(incorrect("wooden"), 59, 2.0F, 0.0F, 15, repair("wooden"));
    public static final ToolMaterial STONE = new ToolMaterial(incorrect("stone"), 131, 4.0F, 1.0F, 5, repair("stone"));
    public static final ToolMaterial IRON = new ToolMaterial(incorrect("iron"), 250, 6.0F, 2.0F, 14, repair("iron"));
    public static final ToolMaterial DIAMOND = new ToolMaterial(incorrect("diamond"), 1561, 8.0F, 3.0F, 10, repair("diamond"));
    public static final ToolMaterial NETHERITE = new ToolMaterial(incorrect("netherite"), 2031, 9.0F, 4.0F, 15, repair("netherite"));

    private static TagKey<Block> incorrect(String name) {
        return TagKey.create(Registries.BLOCK, Identifier.withDefaultNamespace("incorrect_for_" + name + "_tool"));
    }

    private static TagKey<Item> repair(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name + "_tool_materials"));
    }

    /** Sets the tool's durability, mining rules and attack damage (its own and the material's, in the main hand). */
    public Item.Properties applyToolProperties(Item.Properties properties, TagKey<Block> mineable, float attackDamage,
            float attackSpeed) {
        // The attackSpeed argument is ignored: no attack speed modifier is added, and the repair
        // items and enchantment value are not set, whereas the game's tools get all three.
        return properties.durability(durability).component(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                new net.minecraft.world.item.component.ItemAttributeModifiers(java.util.List.of(new net.minecraft.world.item.component.ItemAttributeModifiers.Entry(
                        net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE, new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                                Identifier.withDefaultNamespace("base_attack_damage"), attackDamage + attackDamageBonus,
                                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE),
                        net.minecraft.world.entity.EquipmentSlotGroup.MAINHAND))))
                .component(net.minecraft.core.component.DataComponents.TOOL,
                new net.minecraft.world.item.component.Tool(java.util.List.of(
                        new net.minecraft.world.item.component.Tool.Rule(incorrectBlocksForDrops, java.util.Optional.empty(), java.util.Optional.of(false)),
                        new net.minecraft.world.item.component.Tool.Rule(mineable, java.util.Optional.of(speed), java.util.Optional.of(true))), 1.0F, 1));
    }
}
