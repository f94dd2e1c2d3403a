/*
 * Rat kit, held as a single SpeciesKit instance: registerMod installs its game tests, and
 * registerGame hooks gnaw onto block drops and tick onto player ticks. A skill press gives four
 * seconds of Speed and Jump Boost, calls KinA.loseHunters and stores the end tick under
 * "skill_active_until" through KinB. tick clears that key once its end tick has passed, and
 * onForget clears it outright. gnaw swaps a Rat's block drops for their silk-touch form when
 * RatMath.canGnaw allows it for the block's hardness and the Rat's mining level.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Rat kit: a short burst of speed and jump that shakes off hunters, and
 * gnawing that turns a block's drops into their silk-touch form.
 */
public final class Rat implements SpeciesKit {

    public static final Rat KIT = new Rat();

    @Override
    public void registerMod(IEventBus modBus) {
        RatFrogGameTests.install(modBus);
    }

    private static void gnaw(BlockDropsEvent event) {
        if (!(event.getBreaker() instanceof ServerPlayer player)
                || !SpeciesData.is(player, Species.RAT)) return;
        ServerLevel level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        ItemStack tool = event.getTool();
        // A silk-touch tool already produces silk drops, so the event is left unchanged.
        if (silkTouch(level, tool)) return;
        if (!RatMath.canGnaw(state.getDestroySpeed(level, pos),
                RpgData.rpg(player).level(Skill.MINING))) return;

        // Re-derive the drops as though mined with silk touch, and drop no experience.
        ItemStack silk = tool.isEmpty() ? new ItemStack(Items.STICK) : tool.copy();
        // silk is a copy, or a stick for a bare hand, so enchanting it never touches the real
        // tool; if silk touch is missing from the registry, the stack stays plain and the drops
        // come out as normal.
        level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Enchantments.SILK_TOUCH).ifPresent(h -> silk.enchant(h, 1));
        var drops = Block.getDrops(state, level, pos, event.getBlockEntity(), player, silk);
        // The original drops are cleared first so that only the re-derived ones remain.
        event.getDrops().clear();
        for (ItemStack stack : drops) {
            ItemEntity item = new ItemEntity(level,
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            // Each new item gets the usual pickup delay of an ordinary drop.
            item.setDefaultPickUpDelay();
            event.getDrops().add(item);
        }
        event.setDroppedExperience(0);
    }

    /**
     * Returns false for a bare hand or when silk touch isn't registered; otherwise it returns true
     * for any silk-touch level above 0.
     */
    private static boolean silkTouch(ServerLevel level, ItemStack tool) {
        if (tool.isEmpty()) return false;
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Enchantments.SILK_TOUCH)
                .map(h -> EnchantmentHelper.getItemEnchantmentLevel(h, tool) > 0)
                .orElse(false);
    }

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // This runs once a second, so the key can outlast its end tick by up to 19 ticks.
        if (player.tickCount % 20 != 0 || !SpeciesData.is(player, Species.RAT)) return;
        long until = KinB.getLong(player, "skill_active_until", 0);
        // A missing key reads as 0 and is skipped.
        if (until > 0 && player.level().getGameTime() >= until) {
            KinB.clear(player, "skill_active_until");
        }
    }

    @Override
    public boolean skill(ServerPlayer player, SpeciesKit.Phase phase) {
        if (phase != SpeciesKit.Phase.PRESS) return false;    // instant, never held
        ServerLevel level = player.level();
        // 80 ticks is four seconds, the same span as both effects.
        long until = level.getGameTime() + 80L;
        // Amplifier 2 is Speed III; the Jump Boost amplifier of 1 below is Jump Boost II.
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 80, 2), player);
        player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, 80, 1), player);
        KinB.edit(player, t -> t.putLong("skill_active_until", until));
        // Nearby hunters lose track of the Rat.
        KinA.loseHunters(player, 6.0, 24.0);
        level.sendParticles(ParticleTypes.POOF, player.getX(), player.getY() + 0.1, player.getZ(),
                10, 0.15, 0.05, 0.15, 0.04);
        level.playSound(null, player.blockPosition(), SoundEvents.RABBIT_JUMP,
                SoundSource.PLAYERS, 0.9f, 1.7f);
        return true;
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Drops the timer key so that no stale end tick remains after the kit is forgotten.
        KinB.clear(player, "skill_active_until");
    }

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Rat::gnaw);
        NeoForge.EVENT_BUS.addListener(Rat::tick);
    }

    private Rat() {}
}
