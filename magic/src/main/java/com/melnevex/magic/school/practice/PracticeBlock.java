package com.melnevex.magic.school.practice;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.ElementsContent;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The shared shape of a practice block: it makes its school's reagent over time, and the player
 * takes the batch.
 *
 * <p>Taking a batch earns {@code 20} practice per item taken. Right-clicking with the reagent
 * performs the attunement rite; sneak-using toggles whether the school is rested. Some blocks also
 * run a drying rack, turning hung {@link #dryInput()} into {@link #dryOutput()}.
 *
 * @see PracticeBlockEntity the block's stored state
 */
public abstract class PracticeBlock extends Block implements EntityBlock {

    /** Glowing exactly while the block is working. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    /**
     * How many reagents the attunement rite consumes.
     */
    public static final int RITE_REAGENTS = 2;

    protected PracticeBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        // Every practice block starts unlit. tickSecond turns LIT on only while the block is
        // working.
        this.registerDefaultState(this.stateDefinition.any().setValue(PracticeBlock.LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        // LIT must be declared here, or setting it in the constructor or in tickSecond would
        // throw.
        builder.add(PracticeBlock.LIT);
    }

    /**
     * The school this block teaches.
     *
     * @return the school, for progression
     */
    public abstract School school();

    /**
     * The reagent the block makes; right-clicked with it, the block performs the attunement rite.
     *
     * @return the reagent item
     */
    public abstract Item reagent();

    /**
     * How much reagent this vessel makes in a minute under the conditions this world presents.
     *
     * @param level the level the vessel stands in
     * @param pos the vessel's position
     * @param practice the vessel itself, for fill and such fuel as it keeps
     * @return reagent per minute
     */
    public abstract double rate(final ServerLevel level, final BlockPos pos,
        final PracticeBlockEntity practice);

    /**
     * What this vessel will put through the drying rack. Null means it will not.
     *
     * @return the input item, or null for blocks that do not dry goods
     */
    public @Nullable Item dryInput() {
        // A null return switches off the whole drying rack: ticking, hanging and the take all
        // check it.
        return null;
    }

    /**
     * What the rack makes from a piece of {@link #dryInput()}.
     *
     * @return the output item
     */
    public Item dryOutput() {
        // Used only when dryInput() is non-null, so the air default is never handed out.
        return Items.AIR;
    }

    /**
     * Output items per piece hung.
     *
     * @return how many outputs each piece becomes
     */
    public int dryOutputCount() {
        return 1;
    }

    /**
     * How long each piece hangs in the rack, in seconds.
     *
     * @return seconds per piece (default 30)
     */
    public int drySeconds() {
        return 30;
    }

    /**
     * The block's own account of a take that came back empty.
     *
     * @param level the level the vessel stands in
     * @param pos the vessel's position
     * @param practice the vessel, for fill and such fuel as it keeps
     * @return the line to overlay
     */
    public abstract Component why(final ServerLevel level, final BlockPos pos,
        final PracticeBlockEntity practice);

    /**
     * Extra right-click items, handled after the reagent check. Return null to fall through.
     *
     * @param stack what the player offered
     * @param level the server level
     * @param pos the vessel's position
     * @param player who offered it
     * @param practice the vessel itself
     * @return the result, or null to fall through
     */
    protected @Nullable InteractionResult useExtra(final ItemStack stack, final ServerLevel level,
        final BlockPos pos, final ServerPlayer player, final PracticeBlockEntity practice) {
        return null;
    }

    @Override
    protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
        final Player player, final BlockHitResult hit) {
        // On the client, or with no practice entity, the click still reports success so the hand
        // swings. All state changes stay on the server.
        if (!(level instanceof ServerLevel serverLevel)
            || !(player instanceof ServerPlayer serverPlayer)
            || !(level.getBlockEntity(pos) instanceof PracticeBlockEntity practice)) {
            return InteractionResult.SUCCESS;
        }
        // Any interaction counts as meeting the school, even a sneak toggle or an empty take.
        Progression.met(serverPlayer, this.school());
        if (serverPlayer.isShiftKeyDown()) {
            // Flips the current rested flag: a rested school becomes woken and the other way
            // round.
            final boolean rested = !Grimoire.of(serverPlayer).rested(this.school());
            Progression.rest(serverPlayer, this.school(), rested);
            serverPlayer.sendOverlayMessage(PracticeBlock.say(rested ? "rested" : "woken", this.schoolName()));
            return InteractionResult.SUCCESS;
        }
        practice.take(serverLevel, serverPlayer);
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(final ItemStack stack, final BlockState state, final Level level,
        final BlockPos pos, final Player player, final InteractionHand hand, final BlockHitResult hit) {
        if (!(level instanceof ServerLevel serverLevel)
            || !(player instanceof ServerPlayer serverPlayer)
            || !(level.getBlockEntity(pos) instanceof PracticeBlockEntity practice)) {
            // On the client, claim the reagent click so it is sent to the server. Any other item
            // falls through to the empty-hand use.
            return stack.is(this.reagent()) ? InteractionResult.SUCCESS : InteractionResult.TRY_WITH_EMPTY_HAND;
        }
        // The reagent check comes before useExtra, so a subclass can never intercept the reagent.
        if (stack.is(this.reagent())) {
            return this.rite(stack, serverPlayer);
        }
        final InteractionResult extra = this.useExtra(stack, serverLevel, pos, serverPlayer, practice);
        // When useExtra returns null, the click falls back to useWithoutItem, which performs a
        // take or a rest toggle.
        return extra != null ? extra : InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /**
     * The attunement rite: once the school is practised, {@link #RITE_REAGENTS} reagents (free in
     * creative) mark it attuned.
     */
    private InteractionResult rite(final ItemStack stack, final ServerPlayer player) {
        Progression.met(player, this.school());
        final Grimoire book = Grimoire.of(player);
        String key;
        // Checked in order: already attuned, then not yet practised, then too few reagents.
        // Nothing is consumed unless all three pass.
        if (book.has(this.school(), Mark.ATTUNED)) {
            key = "attuned_already";
        } else if (!book.has(this.school(), Mark.PRACTISED)) {
            key = "attune_first";
        } else if (stack.getCount() < PracticeBlock.RITE_REAGENTS && !player.isCreative()) {
            key = "attune_short";
        } else {
            if (!player.isCreative()) {
                // Consumes exactly RITE_REAGENTS (2) from the held stack, which has at least 2 at
                // this point.
                stack.shrink(PracticeBlock.RITE_REAGENTS);
            }
            Progression.mark(player, this.school(), Mark.ATTUNED);
            key = "attuned";
        }
        // Every outcome key gets the same arguments: the school name, the reagent count and the
        // reagent name.
        player.sendOverlayMessage(PracticeBlock.say(key,
            this.schoolName(), PracticeBlock.RITE_REAGENTS, this.reagentName()));
        return InteractionResult.SUCCESS;
    }

    /**
     * The school's name for flavour lines.
     *
     * @return the translated name
     */
    protected Component schoolName() {
        return Component.translatable(this.school().langKey());
    }

    /**
     * The reagent's own name for flavour lines.
     *
     * @return the translated name
     */
    public Component reagentName() {
        return new ItemStack(this.reagent()).getHoverName();
    }

    @Override
    public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
        return new PracticeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level,
        final BlockState state, final BlockEntityType<T> type) {
        // The ticker runs only on the server and only for the shared practice entity type. The
        // cast is safe because of that type check.
        return !level.isClientSide() && type == ElementsContent.PRACTICE_ENTITY.get()
            ? (BlockEntityTicker<T>) (l, p, s, be) -> ((PracticeBlockEntity) be).serverTick((ServerLevel) l, p, s)
            : null;
    }

    /**
     * A rate formatted for display, without a trailing ".0".
     *
     * @param rate the reagent rate
     * @return the number itself
     */
    protected static String perMinute(final double rate) {
        // Rates of 10 or more show as whole numbers. For example, 12.4 becomes "12" and 2.0
        // becomes "2".
        final String fmt = rate >= 10.0 ? "%.0f" : "%.1f";
        // Strips every ".0" in the text, so 3.05 formatted as "3.1" is kept, while 1.0 becomes
        // "1".
        return String.format(Locale.ROOT, fmt, rate).replace(".0", "");
    }

    /**
     * A practice message line.
     *
     * @param key the message key under {@code message.melnevex_magic.practice.}
     * @param args its arguments
     * @return the line
     */
    protected static Component say(final String key, final Object... args) {
        return Component.translatable("message.melnevex_magic.practice." + key, args);
    }
}
