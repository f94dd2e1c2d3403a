/*
 * Holds a kettle's state and advances it once a second on the server. When the contents match a
 * receipt, or fill the kettle without matching, enough heated seconds make brew replace water and
 * contents with a result. Bottles are then drawn one at a time with take, and the kettle must be
 * refilled before brewing again.
 */
package com.melnevex.magic.school.witchery;

import com.melnevex.core.time.LocalTime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/**
 * A kettle's brewing: water, what was put in, and, over a fire, the brew
 * the contents make. Contents that make nothing by the time the kettle is
 * full go murky.
 */
public final class KettleBlockEntity extends BlockEntity {

    /** The most things a kettle holds. */
    public static final int MOST = 4;
    /** Seconds a brew takes over the fire. */
    public static final int SECONDS = 10;
    /** Bottles a brew fills. */
    public static final int BOTTLES = 3;

    private boolean water;
    private final List<ItemStack> contents = new ArrayList<>();
    /**
     * Heated seconds counted toward SECONDS. It is reset whenever an ingredient is added or a brew
     * finishes.
     */
    private int seconds;
    /**
     * Set by brew and cleared by take when the last bottle goes; count holds the bottles left.
     */
    private @Nullable Item result;
    private int count;

    public KettleBlockEntity(BlockPos pos, BlockState state) {
        super(WitcheryContent.KETTLE_ENTITY.get(), pos, state);
    }

    /** Whether it is night over this place, by its own clock. */
    public static boolean night(Level level, BlockPos pos) {
        return LocalTime.isDark(level, pos);
    }

    /** Whether a fire burns under the kettle. */
    public static boolean heated(Level level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        // && binds tighter than ||, so a campfire counts only while lit, while fire, magma and
        // lava always count.
        return below.is(BlockTags.FIRE) || below.is(Blocks.MAGMA_BLOCK) || below.is(Blocks.LAVA)
                || below.is(BlockTags.CAMPFIRES) && below.getValue(CampfireBlock.LIT);
    }

    public boolean water() {
        return water;
    }

    public List<ItemStack> contents() {
        // Callers get an unmodifiable copy, so the contents change only through add, empty and
        // brew.
        return List.copyOf(contents);
    }

    public @Nullable Item result() {
        return result;
    }

    public int count() {
        return count;
    }

    /** Fill with water; false when it already holds some or a brew waits. */
    public boolean fill() {
        if (water || result != null) return false;
        water = true;
        setChanged();
        return true;
    }

    /** Put one of {@code stack} in; false when the kettle cannot take it. */
    public boolean add(ItemStack stack) {
        if (!water || result != null || contents.size() >= MOST || stack.isEmpty()) return false;
        contents.add(stack.copyWithCount(1));
        // Adding restarts the count, so a new ingredient needs the full SECONDS of heat from that
        // point.
        seconds = 0;
        setChanged();
        return true;
    }

    /** Take one bottle of the brew; empty when there is none. */
    public ItemStack take() {
        if (result == null || count <= 0) return ItemStack.EMPTY;
        ItemStack out = new ItemStack(result);
        // Three bottles take the count 3, 2, 1, 0. The last take clears the brew, so fill works
        // again.
        if (--count <= 0) {
            result = null;
            count = 0;
        }
        setChanged();
        return out;
    }

    /** Tip everything out: water, contents and brew. */
    public void empty() {
        water = false;
        contents.clear();
        seconds = 0;
        result = null;
        count = 0;
        setChanged();
    }

    void serverTick(ServerLevel level, BlockPos pos, BlockState state) {
        // Runs once every 20 game ticks, that is once a second, and only while there is water, no
        // waiting brew and some contents.
        if (level.getGameTime() % 20L != 0L || !water || result != null || contents.isEmpty()) return;
        // A cold kettle keeps its counted seconds and carries on once it is heated again.
        if (!heated(level, pos)) return;
        Receipts.Receipt receipt = Receipts.of(contents);
        if (receipt == null) {
            // A full kettle that makes nothing spoils.
            if (contents.size() >= MOST && ++seconds >= SECONDS) brew(WitcheryContent.MURKY_BREW.get(), 1);
            return;
        }
        // A night receipt pauses while it is not dark here, without losing the seconds already
        // counted.
        if (receipt.night() && !night(level, pos)) return;
        // Example: two matching ingredients over a fire reach 10 on the tenth counted second and
        // give BOTTLES bottles.
        if (++seconds >= SECONDS) brew(receipt.result().get(), BOTTLES);
    }

    private void brew(Item item, int bottles) {
        result = item;
        count = bottles;
        contents.clear();
        // The brew uses up the water, so the kettle must be refilled after the last bottle is
        // drawn.
        water = false;
        seconds = 0;
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putBoolean("water", water);
        out.putInt("seconds", seconds);
        out.putInt("count", count);
        // Items are written by registry id only, with each ingredient stored under in0, in1 and so
        // on.
        if (result != null) out.putString("result", BuiltInRegistries.ITEM.getKey(result).toString());
        for (int i = 0; i < contents.size(); i++) {
            out.putString("in" + i, BuiltInRegistries.ITEM.getKey(contents.get(i).getItem()).toString());
        }
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        water = in.getBooleanOr("water", false);
        seconds = Math.max(0, in.getIntOr("seconds", 0));
        count = Math.max(0, in.getIntOr("count", 0));
        String r = in.getStringOr("result", "");
        Identifier id = r.isEmpty() ? null : Identifier.tryParse(r);
        result = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        // Air stands for no brew, so a stored result that resolves to air leaves the kettle
        // without one.
        if (result == Items.AIR) result = null;
        contents.clear();
        for (int i = 0; i < MOST; i++) {
            Identifier item = Identifier.tryParse(in.getStringOr("in" + i, ""));
            // Reading stops at the first slot that does not parse or names no registered item, and
            // at most MOST slots are read. Each ingredient comes back as a fresh one-item stack.
            if (item == null || !BuiltInRegistries.ITEM.containsKey(item)) break;
            contents.add(new ItemStack(BuiltInRegistries.ITEM.getValue(item)));
        }
    }
}
