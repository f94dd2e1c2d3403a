package com.melnevex.adventure.species.waking;

import com.melnevex.adventure.species.SpeciesData;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

/** Eating the chrysalis beats — and breaks — the shell.
 *
 *  <p>Use requires a woken character and no waking ceremony in progress; completion undoes the
 *  waking and ends the eater's mutation as cured. */
public class ChrysalisItem extends Item {

	/** Two seconds of breaking free. */
	public static final int USE_TICKS = 40;

	/** The jade and gold the shell is made of. */
	private static final int JADE = 0x7FC8A0;
	private static final int GOLD = 0xF2C14E;

	public ChrysalisItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		if (!SpeciesData.state(player).woken()) {
			if (player instanceof ServerPlayer sp) {
				sp.sendOverlayMessage(Component.translatable("message.melnevex_adventure.chrysalis.unwoken"));
			}
			return InteractionResult.FAIL;
		}
		// A ceremony can only be checked on the server player, so the client does not refuse here
		// and only starts the use.
		if (player instanceof ServerPlayer sp && WakingCeremony.active(sp)) {
			return InteractionResult.FAIL;
		}
		player.startUsingItem(hand);
		return InteractionResult.CONSUME;
	}

	public int getUseDuration(ItemStack stack, LivingEntity user) {
		return USE_TICKS;
	}

	public ItemUseAnimation getUseAnimation(ItemStack stack) {
		return ItemUseAnimation.EAT;
	}

	public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remaining) {
		if (!(level instanceof ServerLevel sl)) {
			return;
		}
		// Acts every 8 ticks: with 40 use ticks that is at remaining 40, 32, 24, 16, 8 and 0.
		if (remaining % 8 != 0) {
			return;
		}
		// The egg opens: a crack that quickens and brightens as the moment nears, and the shell's
		// own colours slipping out between the seams.
		float progress = 1f - remaining / (float) USE_TICKS;
		sl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
			net.minecraft.sounds.SoundEvents.SNIFFER_EGG_CRACK, net.minecraft.sounds.SoundSource.PLAYERS,
			0.5f + 0.4f * progress, 1.3f - 0.3f * progress);
		net.minecraft.world.phys.Vec3 at = entity.getEyePosition().add(entity.getLookAngle().scale(0.4));
		// Remaining values that are multiples of 16 (32 and 16) give gold; the others give jade.
		sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
			(remaining % 16 == 0) ? GOLD : JADE, 0.8f),
			at.x, at.y - 0.2, at.z, 4, 0.12, 0.12, 0.12, 0.0);
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
		if (!(entity instanceof ServerPlayer player) || !(level instanceof ServerLevel sl)) {
			return stack;
		}
		var was = SpeciesData.species(player);
		// Checked again on completion because the state may have changed during the two seconds of
		// use. A refusal keeps the stack unused.
		if (was == null || WakingCeremony.active(player)) {
			return stack;
		}
		stack.consume(1, player);
		sl.playSound(null, player.getX(), player.getY(), player.getZ(),
			net.minecraft.sounds.SoundEvents.SNIFFER_EGG_HATCH, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.1f);
		// The shell breaks outward in the reverting species' own colour.
		sl.sendParticles(new net.minecraft.core.particles.DustParticleOptions(was.color() & 0xFFFFFF, 1.4f),
			player.getX(), player.getY() + player.getBbHeight() * 0.6, player.getZ(),
			24, 0.4, 0.6, 0.4, 0.0);
		// Undo the waking.
		Waking.forget(player, true);
		// And end the mutation as a condition, as cured.
		com.melnevex.core.condition.Conditions.endFamily(player,
			com.melnevex.core.condition.Family.MUTATION,
			com.melnevex.core.condition.EndReason.CURED);
		return stack;
	}
}
