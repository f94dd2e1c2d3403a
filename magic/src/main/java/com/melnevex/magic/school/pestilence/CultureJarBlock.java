/*
 * Pestilence practice block that supplies hooks to the shared PracticeBlock machinery. Its rate
 * burns fuel ticks for culture, doubled at or above WARM_C, and it names bread as the drying input
 * that becomes mould culture after MOULD_SECONDS. useExtra dispatches on the held item. A strain
 * vial inoculates the player, or when sneaking ripens into the next strain; bread while sneaking
 * hangs a loaf to mould; any other food adds fuel. Fuel is counted in ticks and shown to players
 * in seconds by dividing by 20.
 */
package com.melnevex.magic.school.pestilence;

import com.melnevex.core.environment.Environment;
import com.melnevex.core.illness.Illnesses;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.jspecify.annotations.Nullable;

/**
 * The culturing jar: grows culture from food, moulds bread, inoculates players
 * and ripens strains up their ladder.
 */
public final class CultureJarBlock extends PracticeBlock {

	/** Cultures a minute while fed; doubled when warm. */
	public static final double CULTURE_A_MINUTE = 1.0;
	/**
	 * Temperature in degrees Celsius at or above which the jar counts as warm.
	 */
	public static final double WARM_C = 20.0;
	/** Fuel ticks added per food item fed. */
	public static final int FEED_TICKS = 600;
	/**
	 * Seconds a hung loaf needs, reported through drySeconds.
	 */
	public static final int MOULD_SECONDS = 120;

	public CultureJarBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public School school() {
		return School.PESTILENCE;
	}

	@Override
	public @Nullable Item dryInput() {
		return Items.BREAD;
	}

	@Override
	public Item dryOutput() {
		return PestilenceContent.MOULD_CULTURE.get();
	}

	@Override
	public int drySeconds() {
		return MOULD_SECONDS;
	}

	@Override
	public Item reagent() {
		return PestilenceContent.CULTURE.get();
	}

	@Override
	public double rate(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
		// Each call burns 20 fuel ticks and yields nothing when that burn reports false, so an
		// unfed jar stalls.
		if (!practice.burn(20)) {
			return 0;
		}
		// For example, at 22 °C this gives 1.0 × 2 = 2 culture a minute; at 15 °C it gives 1.
		return CULTURE_A_MINUTE * (warm(level, pos) ? 2 : 1);
	}

	@Override
	public Component why(ServerLevel level, BlockPos pos, PracticeBlockEntity practice) {
		// Explains the same state rate depends on: an empty jar, or else the current rate and the
		// fuel left in seconds, where 1200 ticks show as 60.
		if (practice.fuel() <= 0) {
			return say("jar.empty", reagentName());
		}
		boolean warm = warm(level, pos);
		return say(warm ? "jar.warm" : "jar.working",
				perMinute(CULTURE_A_MINUTE * (warm ? 2 : 1)), reagentName(),
				practice.fuel() / 20);
	}

	/** Whether the jar sits at or above {@link #WARM_C}. */
	public static boolean warm(ServerLevel level, BlockPos pos) {
		return Environment.read(level, pos).temperatureC() >= WARM_C;
	}

	@Override
	protected @Nullable InteractionResult useExtra(ItemStack stack, ServerLevel level,
			BlockPos pos, ServerPlayer player, PracticeBlockEntity practice) {
		// Strain stacks are handled first, so a strain vial never reaches the bread or food
		// checks.
		Identifier strain = PestilenceContent.strainOf(stack);
		if (strain != null) {
			return player.isShiftKeyDown()
					? ripen(stack, level, pos, player, practice, strain)
					: inoculate(stack, level, pos, player, strain);
		}
		// Bread used without sneaking falls through to feeding, because bread is food.
		if (stack.is(Items.BREAD) && player.isShiftKeyDown()) {
			return mould(stack, level, pos, player, practice);
		}
		if (!stack.has(DataComponents.FOOD)) {
			// Items that are neither strain stacks, sneaking bread nor food get null instead of a
			// result.
			return null;
		}
		return feed(stack, level, pos, player, practice);
	}

	/** Shift-use with bread: hangs one loaf in the jar to mould. */
	private InteractionResult mould(ItemStack stack, ServerLevel level, BlockPos pos,
			ServerPlayer player, PracticeBlockEntity practice) {
		// When hang fails the loaf stays in hand, and the interaction still succeeds with a
		// full-jar message.
		if (!practice.hang()) {
			player.sendOverlayMessage(say("jar.full"));
			return InteractionResult.SUCCESS;
		}
		if (!player.isCreative()) {
			stack.shrink(1);
		}
		level.playSound(null, pos, SoundEvents.SLIME_BLOCK_PLACE, SoundSource.BLOCKS, 0.6f, 1.2f);
		player.sendOverlayMessage(say("jar.mould", practice.wet(), MOULD_SECONDS));
		return InteractionResult.SUCCESS;
	}

	/** Any food adds fuel to the jar. */
	private InteractionResult feed(ItemStack stack, ServerLevel level, BlockPos pos,
			ServerPlayer player, PracticeBlockEntity practice) {
		// When addFuel refuses, the food stays in hand and the player is told the jar is full.
		if (!practice.addFuel(FEED_TICKS)) {
			player.sendOverlayMessage(say("jar.full"));
			return InteractionResult.SUCCESS;
		}
		if (!player.isCreative()) {
			stack.shrink(1);
		}
		level.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.6f, 1.1f);
		// Remaining fuel is shown in seconds; FEED_TICKS of 600 amounts to 30 seconds.
		player.sendOverlayMessage(say("jar.fed", practice.fuel() / 20));
		return InteractionResult.SUCCESS;
	}

	/** Inoculates the player with the vial's strain, unless already immune. */
	private InteractionResult inoculate(ItemStack stack, ServerLevel level, BlockPos pos,
			ServerPlayer player, Identifier strain) {
		// Called before any check, so it runs even when the inoculation is refused.
		Progression.met(player, School.PESTILENCE);
		if (Illnesses.immune(player, strain)) {
			player.sendOverlayMessage(say("already_survived", Strains.name(strain)));
			return InteractionResult.SUCCESS;
		}
		// An empty result means no illness was started, and the vial is left as it was.
		if (Strains.inoculate(player, strain).isEmpty()) {
			player.sendOverlayMessage(say("inoculate_failed", Strains.name(strain)));
			return InteractionResult.SUCCESS;
		}
		// Only a successful inoculation empties a vial.
		empty(stack, player);
		level.playSound(null, pos, SoundEvents.HONEY_DRINK.value(), SoundSource.BLOCKS, 0.7f, 0.8f);
		player.sendOverlayMessage(say("inoculated", Strains.name(strain)));
		return InteractionResult.SUCCESS;
	}

	/** Shift-use with a filled vial: ripens a survived strain into the next one. */
	private InteractionResult ripen(ItemStack stack, ServerLevel level, BlockPos pos,
			ServerPlayer player, PracticeBlockEntity practice, Identifier strain) {
		Progression.met(player, School.PESTILENCE);
		// The checks run in a fixed order: top of the ladder, then survival of the strain, then
		// fuel. Each refusal leaves the vial and the fuel untouched.
		Optional<Identifier> next = Strains.next(strain);
		if (next.isEmpty()) {
			player.sendOverlayMessage(say("ladder_top", Strains.name(strain)));
			return InteractionResult.SUCCESS;
		}
		if (!Illnesses.immune(player, strain)) {
			player.sendOverlayMessage(say("ripen_survive_first", Strains.name(strain)));
			return InteractionResult.SUCCESS;
		}
		// Ripening costs 1200 fuel ticks, the 60 seconds named in the message, and the check comes
		// before the burn so a short jar loses nothing.
		if (practice.fuel() < 1200) {
			player.sendOverlayMessage(say("ripen_feed", 60));
			return InteractionResult.SUCCESS;
		}
		practice.burn(1200);
		// The source vial is used up and a vial of the next strain is given in its place.
		stack.shrink(1);
		ItemStack grown = PestilenceContent.vial(next.get());
		// With a full inventory the new vial is dropped at the player instead.
		if (!player.getInventory().add(grown)) {
			player.spawnAtLocation(level, grown);
		}
		level.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.8f, 0.7f);
		Progression.practise(player, School.PESTILENCE, 20.0);
		player.sendOverlayMessage(say("ripened", Strains.name(strain), Strains.name(next.get())));
		return InteractionResult.SUCCESS;
	}

	/** Empties one vial, giving the glass back. */
	static void empty(ItemStack stack, ServerPlayer player) {
		// A lone vial has its strain component stripped in place, with no new item made. From a
		// larger stack one vial is taken off and a separate empty vial is handed back.
		if (stack.getCount() <= 1) {
			stack.remove(PestilenceContent.STRAIN.get());
			return;
		}
		stack.shrink(1);
		ItemStack blank = new ItemStack(PestilenceContent.STRAIN_VIAL.get());
		// With a full inventory the empty vial is dropped at the player's position.
		if (!player.getInventory().add(blank)) {
			player.spawnAtLocation(player.level(), blank);
		}
	}
}
