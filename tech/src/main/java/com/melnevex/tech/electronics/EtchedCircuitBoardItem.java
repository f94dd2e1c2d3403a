/*
 * Reads a BoardDesign from a stack's data component, falling back to EMPTY. The tooltip shows a
 * raw-board line or the gate labels, followed by one line per part count from the design's
 * material counts.
 */
package com.melnevex.tech.electronics;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

/** A board etched at the small electronics lab; its design rides in the BOARD_DESIGN component. */
public class EtchedCircuitBoardItem extends Item {
    public EtchedCircuitBoardItem(Properties properties) {
        super(properties);
    }

    /** The board's design, or {@link BoardDesign#EMPTY}. */
    public static BoardDesign design(ItemStack stack) {
        // An empty or null stack, or one with no design component, gives EMPTY, so callers never
        // receive null.
        if (stack == null || stack.isEmpty()) return BoardDesign.EMPTY;
        BoardDesign d = stack.get(ElectronicsContent.BOARD_DESIGN.get());
        return d == null ? BoardDesign.EMPTY : d;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        BoardDesign d = design(stack);
        // A gated board lists its labels in evaluation order, for example "NAND, NOT".
        if (d.gates().isEmpty()) {
            tooltip.accept(Component.translatable("item.melnevex_tech.etched_circuit_board.raw"));
        } else {
            StringBuilder sb = new StringBuilder();
            for (BoardDesign.Gate g : d.gates()) {
                if (!sb.isEmpty()) sb.append(", ");
                sb.append(g.definition().label());
            }
            tooltip.accept(Component.literal(sb.toString()));
        }
        // One line per part, such as "2 ×" followed by the item name, built from the same counts
        // that etching consumes.
        d.materialCounts().forEach((part, n) -> tooltip.accept(
                Component.literal(n + " × ").append(part.stack().getHoverName())));
    }
}
