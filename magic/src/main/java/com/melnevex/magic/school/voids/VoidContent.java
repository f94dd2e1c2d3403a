package com.melnevex.magic.school.voids;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.magic.SafeBlink;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.cast.SpellCaster;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.spell.Spell;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/** Void school content: the Void Well, Null Ash, and the Veiled, Suppressed and Hold conditions. */
public final class VoidContent {

	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
	public static final DeferredRegister<ConditionKind> KINDS = DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");
	/**
	 * Blocks around the holder within which mobs are made to drop it as a target.
	 */
	public static final double VEIL_FORGETS = 32.0;

	public static final DeferredItem<Item> NULL_ASH = ITEMS.registerSimpleItem("null_ash");
	/** The Void Well; it gives off a little light while lit. */
	public static final DeferredBlock<VoidWellBlock> VOID_WELL = BLOCKS.registerBlock("void_well",
			VoidWellBlock::new, () -> BlockBehaviour.Properties.of()
					.mapColor(MapColor.COLOR_BLACK)
					.strength(10.0F, 1200.0F).sound(SoundType.STONE)
					.requiresCorrectToolForDrops()
					.lightLevel(s -> s.getValue(PracticeBlock.LIT)
							? 3 : 0));
	public static final DeferredItem<BlockItem> VOID_WELL_ITEM = ITEMS.registerSimpleBlockItem(VOID_WELL);

	/** Boon: the holder stays invisible and mobs can't take it as a target. Ends when the holder attacks or casts a spell without the veil. */
	public static final DeferredHolder<ConditionKind, ConditionKind> VEILED = KINDS.register("veiled", () -> ConditionKind.builder(Polarity.BOON, Family.AILMENT)
			.school(School.VOID.key()).accent(School.VOID.accent())
			.item(mc("glass_pane")).stacking(ConditionKind.Stacking.REFRESH).cure(cure("veiled"))
			.ticker(10, (level, holder, c) -> holder.setInvisible(true))
			.onEnd((holder, c, reason) -> holder.setInvisible(holder.hasEffect(MobEffects.INVISIBILITY)))
			.build());

	/** Bane: the holder can't cast spells or teleport while it lasts. */
	public static final DeferredHolder<ConditionKind, ConditionKind> SUPPRESSED = KINDS.register("suppressed", () -> ConditionKind.builder(Polarity.BANE, Family.CURSE)
			.school(School.VOID.key()).accent(School.VOID.accent())
			.item(mc("structure_void")).resist(ResistRule.of(ResistKind.HEX, 60)).stacking(ConditionKind.Stacking.REFRESH)
			.cure(cure("suppressed"))
			.build());

	public static final DeferredHolder<ConditionKind, ConditionKind> HOLD = KINDS.register("hold", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.PACT)
			.school(School.VOID.key()).accent(School.VOID.accent())
			.item(mc("ender_chest")).cure(cure("hold"))
			.build());

	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
		ITEMS.register(modBus);
		KINDS.register(modBus);
		// TheHold registers its own content on the same mod bus.
		TheHold.register(modBus);
		modBus.addListener(VoidContent::creative);
		// Mobs can't pick a Veiled entity as a new target.
		NeoForge.EVENT_BUS.addListener(VoidContent::forget);
		// A Veiled attacker loses the veil when it deals damage.
		NeoForge.EVENT_BUS.addListener(VoidContent::attacked);
		// Blocks teleports of Suppressed entities.
		NeoForge.EVENT_BUS.addListener(VoidContent::noTeleport);
		SpellCaster.hook(new SpellCaster.Hook() {
			// A Suppressed caster can't cast, and is told why.
			@Override
			public @Nullable Component refuse(ServerPlayer caster, Spell spell) {
				return VoidContent.suppressedWhy(caster);
			}

			// Casting a spell without the veil ends Veiled.
			@Override
			public void cast(ServerPlayer caster, Spell spell) {
				// Only a manually triggered cast counts; spells fired by other triggers keep the
				// veil, as do casts holding the veil glyph.
				if (spell.trigger() == Spell.Trigger.CAST
						&& !spell.glyphs().contains(VoidGlyphs.VEIL.get()))
					Conditions.end(caster, VEILED.getId(), EndReason.REMOVED);
			}
		});
	}

	/// Makes every mob within 32 blocks that is targeting the holder drop its target.
	public static void loseTrack(LivingEntity holder) {
		// The box is one block inflated by 32 each way, so it reaches roughly 32 blocks from the
		// holder's block on every axis.
		for (Mob mob : holder.level().getEntitiesOfClass(Mob.class, new AABB(holder.blockPosition()).inflate(32),
				m -> m.getTarget() == holder)) mob.setTarget(null);
	}

	/// Cancels any attempt to take a Veiled entity as a target.
	private static void forget(LivingChangeTargetEvent event) {
		LivingEntity target = event.getNewAboutToBeSetTarget();
		// Client-side events are ignored because conditions are only tracked on the server; a null
		// new target, meaning a mob giving up, is never blocked.
		if (target != null && !target.level().isClientSide() && Conditions.has(target, VEILED.getId()))
			event.setCanceled(true);
	}

	/// Ends Veiled on an attacker that damages something other than itself.
	private static void attacked(LivingIncomingDamageEvent event) {
		if (event.getEntity().level().isClientSide()) return;
		if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
		// Self-inflicted damage keeps the veil.
		if (attacker == event.getEntity()) return;
		if (Conditions.has(attacker, VEILED.getId()))
			Conditions.end(attacker, VEILED.getId(), EndReason.REMOVED);
	}

	/// The message telling how long Suppressed still lasts, or null if the caster isn't Suppressed.
	public static @Nullable Component suppressedWhy(LivingEntity caster) {
		Condition c = Conditions.get(caster, SUPPRESSED.getId()).orElse(null);
		if (c == null) return null;
		// Remaining time is clamped at 0 so an expiring condition never shows a negative count.
		long left = Math.max(0, c.remaining(caster.level().getGameTime()));
		return Component.translatable("message.melnevex_magic.suppressed",
				String.format(Locale.ROOT, "%.1f", left / 20.0));
	}

	/** Suppressed entities can't teleport, except by the teleport and spreadplayers commands. */
	private static void noTeleport(EntityTeleportEvent event) {
		if (event.getEntity().level().isClientSide()) return;
		if (!(event.getEntity() instanceof LivingEntity e)) return;
		// Commands still move a Suppressed entity.
		if (event instanceof EntityTeleportEvent.TeleportCommand
				|| event instanceof EntityTeleportEvent.SpreadPlayersCommand) return;
		if (!Conditions.has(e, SUPPRESSED.getId())) return;
		event.setCanceled(true);
		// A blocked blink tells the player why.
		if (event instanceof SafeBlink.BlinkEvent blink) {
			var why = suppressedWhy(e);
			if (why != null) blink.getPlayer().sendOverlayMessage(why);
		}
	}

	private static void creative(BuildCreativeModeTabContentsEvent event) {
		// Items are added only to the magic tab.
		if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) return;
		event.accept(VOID_WELL_ITEM.get());
		event.accept(NULL_ASH.get());
	}

	static Component cure(String kind) {
		return Component.translatable("condition.melnevex_magic." + kind + ".cure");
	}

	private static Identifier mc(String path) {
		return Identifier.withDefaultNamespace(path);
	}

	private VoidContent() {
	}
}
