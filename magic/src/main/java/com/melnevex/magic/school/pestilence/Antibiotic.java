package com.melnevex.magic.school.pestilence;

import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionEvent;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Cure;
import com.melnevex.core.condition.Cures;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.illness.CoreIllnesses;
import com.melnevex.core.illness.Illnesses;
import com.melnevex.core.status.CoreStatuses;
import com.melnevex.core.status.StatusMemory;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mould antibiotic: its cures, and a course earned by enough doses in one
 * game day.
 */
public final class Antibiotic {

	private static final DeferredRegister<ConditionKind> KINDS =
			DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

	/** The condition marking a completed course. */
	public static final Identifier COURSE = id("antibiotic_course");

	/** Doses in one game day that complete a course. */
	public static final int DOSES_FOR_COURSE = 3;

	/** Course length in ticks: three in-game days. */
	public static final int COURSE_TICKS = 24 * 3000;

	/** Status memory keys: the last dosing day and the doses taken that day. */
	static final String DOSE_DAY = "melnevex_magic.antibiotic_day";
	static final String DOSES = "melnevex_magic.antibiotic_doses";

	public static final DeferredHolder<ConditionKind, ConditionKind> COURSE_KIND = KINDS.register(
			"antibiotic_course",
			() -> ConditionKind.builder(Polarity.BOON, Family.REMEDY)
					.accent(-6630790)
					.item(id("mould_antibiotic"))
					.build());

	private Antibiotic() {
	}

	static void init(IEventBus modBus) {
		KINDS.register(modBus);

		Identifier item = id("mould_antibiotic");
		// Ends wound infection and tick fever.
		Cures.register(Cure.item(id("antibiotic_ends_infection"), item)
				.kind(CoreIllnesses.WOUND_INFECTION)
				.kind(CoreStatuses.TICK_FEVER)
				.build());
		// Ends rabies only up to stage 2.
		Cures.register(Cure.item(id("antibiotic_ends_early_rabies"), item)
				.kind(CoreStatuses.RABIES)
				.upToStage(2)
				.build());

		NeoForge.EVENT_BUS.addListener(Antibiotic::drank);
		NeoForge.EVENT_BUS.addListener(Antibiotic::caught);
	}

	/** The dosing arithmetic: a fresh day opens count 1; same-day doses add. */
	public static int dosesAfter(long lastDay, int lastDoses, long day) {
		// A first dose, with no day stored and -1 as the default, never matches a real day and so
		// starts at 1; a third dose on the same day returns 3.
		return lastDay == day ? lastDoses + 1 : 1;
	}

	private static void drank(LivingEntityUseItemEvent.Finish event) {
		if (event.getEntity() instanceof ServerPlayer player
				&& event.getItem().is(PestilenceContent.MOULD_ANTIBIOTIC.get())) {
			dose(player);
		}
	}

	/**
	 * Counts a dose; reaching {@link #DOSES_FOR_COURSE} in one game day resets
	 * the count and applies the course.
	 */
	public static void dose(ServerPlayer player) {
		// Game time divided by 24000 gives the game-day number, so the count resets at each day
		// boundary and not 24000 ticks after the first dose.
		long day = player.level().getGameTime() / 24000L;
		// A one-element array lets the update lambda hand the new count back out.
		int[] doses = new int[1];
		StatusMemory.update(player, t -> {
			doses[0] = dosesAfter(t.getLongOr(DOSE_DAY, -1L), t.getIntOr(DOSES, 0), day);
			t.putLong(DOSE_DAY, day);
			// The count is stored as 0 once it reaches the course size, so a fourth dose that day
			// starts counting again from 1.
			t.putInt(DOSES, doses[0] >= DOSES_FOR_COURSE ? 0 : doses[0]);
		});
		if (doses[0] >= DOSES_FOR_COURSE) {
			Conditions.apply(player, COURSE_KIND.get(), 1, COURSE_TICKS,
					Origin.unknown(player));
		}
	}

	/**
	 * A new illness caught during a course, unless it came from an ability, is
	 * cured at once and uses up the course.
	 */
	private static void caught(ConditionEvent.Applied event) {
		LivingEntity holder = event.getHolder();
		Condition c = event.getCondition();
		// Only the server handles this, and only a fresh illness: a condition with a previous
		// state, such as a restack, is ignored.
		if (holder.level().isClientSide() || event.getPrevious() != null
				|| !Illnesses.isIllness(c.kind())) {
			return;
		}
		// Ability-caused illnesses leave the course in place; any other new illness ends the
		// course and is cured.
		if (c.origin().type() != Origin.Type.ABILITY && Conditions.has(holder, COURSE)) {
			Conditions.end(holder, COURSE, EndReason.EXPIRED);
			Conditions.cure(holder, c.kind(),
					Component.translatable("condition.melnevex_magic.antibiotic_course"));
		}
	}

	static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("melnevex_magic", path);
	}
}
