/*
 * Keeps a Drill's three parts in the PARTS item component and derives everything else from them.
 * spec reads the parts into a Spec, and the mining overrides price each block with DrillMath from
 * that Spec. The vanilla TOOL component is what lets the game treat the item as a pickaxe: refresh
 * adds it only when all parts are present and the battery holds charge, and every change to parts
 * or charge goes through setParts, which calls refresh. Charge lives on the battery stack, so each
 * change copies the parts out, edits the battery and stores all three back.
 */
package com.melnevex.tech.tool;

import com.melnevex.core.vein.VeinRules;
import com.melnevex.tech.tool.DrillMath.Battery;
import com.melnevex.tech.tool.DrillMath.Motor;
import com.melnevex.tech.tool.DrillMath.Tip;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The Drill: a powered mining tool built from three parts - a tip (its mining
 * level and speed), a battery (its charge) and a motor (its speed multiplier
 * and draw). Each block it breaks costs charge by {@link DrillMath#costMj};
 * without a part, or short of a block's cost, it mines like a bare hand.
 * Its charge lives on the battery part, so a battery taken out keeps it.
 * Using it opens the parts menu; it pays for vein mining block by block.
 */
public class DrillItem extends Item implements VeinRules.PricedTool {

    /** The part slots, in order. */
    public static final String[] SLOT_NAMES = {"tip", "battery", "motor"};

    /** What a set of parts adds up to; null parts are missing. */
    public record Spec(@Nullable Tip tip, @Nullable Battery battery, @Nullable Motor motor, long storedMj) {
        /** The first missing part's slot name, or null when the Drill is complete. */
        public @Nullable String missing() {
            // Checked in slot order, so with both the tip and the motor missing this names the
            // tip.
            if (tip == null) return SLOT_NAMES[0];
            if (battery == null) return SLOT_NAMES[1];
            if (motor == null) return SLOT_NAMES[2];
            return null;
        }

        public boolean complete() {
            return missing() == null;
        }
    }

    public DrillItem(Properties properties) {
        super(properties);
    }

    public static boolean isDrill(ItemStack stack) {
        return stack != null && stack.getItem() instanceof DrillItem;
    }

    // ---- parts ----

    /** A copy of the three part stacks (tip, battery, motor); empty stacks for missing parts. */
    public static List<ItemStack> parts(ItemStack drill) {
        // Always three slots; a Drill without the component reads as three empty stacks.
        NonNullList<ItemStack> out = NonNullList.withSize(3, ItemStack.EMPTY);
        ItemContainerContents stored = drill.get(DrillContent.PARTS.get());
        if (stored != null) stored.copyInto(out);
        // Returned as a plain, changeable list so callers such as setStoredMj can edit a stack and
        // pass the list back.
        return new ArrayList<>(out);
    }

    /** Installs the parts (copied) and refreshes the tool rules. */
    public static void setParts(ItemStack drill, List<ItemStack> parts) {
        List<ItemStack> copy = new ArrayList<>(3);
        // Pads a short list with empty stacks and ignores entries past the third; copying keeps
        // the stored stacks separate from the caller's.
        for (int i = 0; i < 3; i++) copy.add(i < parts.size() ? parts.get(i).copy() : ItemStack.EMPTY);
        drill.set(DrillContent.PARTS.get(), ItemContainerContents.fromItems(copy));
        refresh(drill);
    }

    /** Whether a stack may sit in a part slot. */
    public static boolean fits(int slot, ItemStack stack) {
        // Slot numbers follow SLOT_NAMES: 0 tip, 1 battery, 2 motor. Any other slot accepts
        // nothing.
        return switch (slot) {
            case 0 -> DrillPartItem.is(stack, DrillPartItem.Kind.TIP);
            case 1 -> DrillPartItem.is(stack, DrillPartItem.Kind.BATTERY);
            case 2 -> DrillPartItem.is(stack, DrillPartItem.Kind.MOTOR);
            default -> false;
        };
    }

    public static Spec specOf(List<ItemStack> parts) {
        // Missing entries in a short list count as empty stacks, so specOf accepts lists of any
        // length.
        ItemStack tip = parts.size() > 0 ? parts.get(0) : ItemStack.EMPTY;
        ItemStack battery = parts.size() > 1 ? parts.get(1) : ItemStack.EMPTY;
        ItemStack motor = parts.size() > 2 ? parts.get(2) : ItemStack.EMPTY;
        return new Spec(DrillPartItem.tipOf(tip), DrillPartItem.batteryOf(battery), DrillPartItem.motorOf(motor),
                DrillPartItem.storedMj(battery));
    }

    public static Spec spec(ItemStack drill) {
        return specOf(parts(drill));
    }

    // ---- charge ----

    /** The charge on the installed battery, in mJ; 0 without one. */
    public static long storedMj(ItemStack drill) {
        return spec(drill).storedMj();
    }

    /** Sets the installed battery's charge (clamped to its capacity); nothing without a battery. */
    public static void setStoredMj(ItemStack drill, long mj) {
        List<ItemStack> parts = parts(drill);
        // Index 1 is the battery slot.
        if (DrillPartItem.batteryOf(parts.get(1)) == null) return;
        DrillPartItem.setStoredMj(parts.get(1), mj);
        // Writing back is required because parts returns copies. It also refreshes the TOOL
        // component, so a battery drained to zero stops the Drill counting as a tool.
        setParts(drill, parts);
    }

    /**
     * One tick of charging from an energy store: takes what the battery's
     * charge rate and room allow. Returns the joules moved.
     */
    public static int charge(ItemStack drill, EnergyHandler source) {
        Spec s = spec(drill);
        if (s.battery() == null) return 0;
        // want is in joules; 0 or less means the battery cannot take more now, and the source is
        // not touched.
        int want = DrillMath.chargeRequestJ(s.storedMj(), s.battery());
        if (want <= 0) return 0;
        int got;
        try (Transaction tx = Transaction.openRoot()) {
            // Extracts inside a root transaction and commits at once, so the source's energy is
            // really taken before the battery is credited.
            got = source.extract(want, tx);
            tx.commit();
        }
        // Joules are converted to mJ with MJ_PER_J before they are added to the stored charge.
        if (got > 0) setStoredMj(drill, s.storedMj() + got * DrillMath.MJ_PER_J);
        return got;
    }

    // ---- mining ----

    /** A block's hardness as the Drill prices it. */
    public static float hardness(BlockState state) {
        // Uses the block's default destroy time, so every state and position of the same block
        // costs the same.
        return state.getBlock().defaultDestroyTime();
    }

    /** The tool rules are present only while the Drill is complete and charged. */
    private static void refresh(ItemStack drill) {
        Spec s = spec(drill);
        if (s.complete() && s.storedMj() > 0) {
            // Copies the TOOL component from a fresh vanilla pickaxe of the tip's level; tip() is
            // non-null here because complete() was checked.
            drill.set(DataComponents.TOOL, pickaxe(s.tip().level()).get(DataComponents.TOOL));
        } else {
            drill.remove(DataComponents.TOOL);
        }
    }

    /** The vanilla pickaxe of a mining level, whose tool rules mark the Drill as a tool. */
    private static ItemStack pickaxe(DrillMath.Level level) {
        return new ItemStack(switch (level) {
            case STONE -> Items.STONE_PICKAXE;
            case IRON -> Items.IRON_PICKAXE;
            case DIAMOND -> Items.DIAMOND_PICKAXE;
            case NETHERITE -> Items.NETHERITE_PICKAXE;
        });
    }

    private static TagKey<Block> incorrectFor(DrillMath.Level level) {
        return switch (level) {
            case STONE -> BlockTags.INCORRECT_FOR_STONE_TOOL;
            case IRON -> BlockTags.INCORRECT_FOR_IRON_TOOL;
            case DIAMOND -> BlockTags.INCORRECT_FOR_DIAMOND_TOOL;
            case NETHERITE -> BlockTags.INCORRECT_FOR_NETHERITE_TOOL;
        };
    }

    /** Pickaxe and shovel blocks, and only while the charge pays for this block. */
    private static boolean drills(ItemStack drill, BlockState state) {
        Spec s = spec(drill);
        // The TOOL check makes a drained Drill fail here before any pricing.
        if (!s.complete() || !drill.has(DataComponents.TOOL)) return false;
        if (!state.is(BlockTags.MINEABLE_WITH_PICKAXE) && !state.is(BlockTags.MINEABLE_WITH_SHOVEL)) return false;
        // The charge must cover this block's full cost; with less, every override below falls back
        // to bare-hand behaviour.
        return s.storedMj() >= DrillMath.costMj(hardness(state), s.tip(), s.motor());
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        if (!drills(stack, state)) return false;
        // Even when the Drill powers the block, the tip's level decides drops through the matching
        // tag. For example, an iron tip gets no drops from blocks in INCORRECT_FOR_IRON_TOOL.
        return !state.is(incorrectFor(spec(stack).tip().level()));
    }

    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // 1.0 is the bare-hand speed, used whenever the Drill cannot pay for the block.
        if (!drills(stack, state)) return 1.0F;
        Spec s = spec(stack);
        return DrillMath.speed(s.tip(), s.motor());
    }

    /** Breaking a block the Drill powered pays its cost. */
    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        // Charge is taken only on the server, and a break the Drill did not power costs nothing.
        if (level.isClientSide() || !drills(stack, state)) return false;
        Spec s = spec(stack);
        long cost = DrillMath.costMj(hardness(state), s.tip(), s.motor());
        // Goes through setStoredMj, which stores the battery back and removes the TOOL component
        // if the charge reaches zero.
        if (cost > 0) setStoredMj(stack, s.storedMj() - cost);
        return true;
    }

    /** Extra blocks a vein may take beyond the broken one, each priced as {@code state}. */
    @Override
    public int veinBudget(Player player, ItemStack stack, int most, BlockState state) {
        Spec s = spec(stack);
        if (!s.complete() || s.storedMj() <= 0) return 0;
        long blocks = DrillMath.blocks(s.storedMj(), hardness(state), s.tip(), s.motor());
        // blocks counts the broken block too, hence the minus one, and the result is kept between
        // 0 and most. Charge for 5 blocks with most 3 gives 3, charge for 1 block gives 0, and a
        // negative most gives 0.
        return (int) Math.clamp(blocks - 1, 0L, Math.max(0, most));
    }

    // ---- the parts menu ----

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!level.isClientSide()) {
            // The hand is written as a boolean (true for the main hand) so the client can open its
            // menu on the same stack.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new DrillMenu(id, inventory, hand, held),
                    held.getHoverName()), buf -> buf.writeBoolean(hand == InteractionHand.MAIN_HAND));
        }
        return InteractionResult.SUCCESS;
    }

    // ---- meters ----

    public boolean isBarVisible(ItemStack stack) {
        return spec(stack).battery() != null;
    }

    public int getBarWidth(ItemStack stack) {
        Spec s = spec(stack);
        // The width comes from DrillMath.barWidth of the charge against the battery's capacity;
        // with no battery it is 0, and isBarVisible hides the bar as well.
        return s.battery() == null ? 0 : DrillMath.barWidth(s.storedMj(), s.battery().capacityMj());
    }

    public int getBarColor(ItemStack stack) {
        return 0x3FD8B0;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        Spec s = spec(stack);
        String missing = s.missing();
        // An incomplete Drill shows only its first missing slot, in gold, and no charge line.
        if (missing != null) {
            tooltip.accept(Component.translatable("item.melnevex_tech.drill.missing",
                    Component.translatable("gui.melnevex_tech.drill.slot." + missing)).withStyle(ChatFormatting.GOLD));
            return;
        }
        // The percentage is rounded down, so 45.9% shows as 45. The line is green while any charge
        // is left and grey otherwise.
        tooltip.accept(Component.translatable("item.melnevex_tech.drill.charge",
                DrillMath.joules(s.storedMj()), (int) Math.floor(DrillMath.fraction(s.storedMj(), s.battery()) * 100.0))
                .withStyle(s.storedMj() > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));
    }
}
