/*
 * Handles the server side of the RPG layer: register hooks twelve listeners onto the NeoForge
 * event bus, and those listeners plus the public helpers read and replace each player's RpgState
 * and each mob's MobInfo attachments. A player's hit passes through onIncomingDamage, which scales
 * it by skill perk, race, crits and an execute bonus, turns it into skill XP through grantSkill
 * and fires on-hit runes. After armour, onDamageDealt heals the attacker from the health actually
 * removed. Kills, vanilla XP changes, ore breaks and mature crop harvests all go through grantXp,
 * so the Human bonus and the maxed-profile cutoff reach all of them. The tick listeners schedule
 * work off tickCount: Tuft regen, rune pulses, gear effects and dark vision for players, and
 * healing for regenerating mobs.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearEffects;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.adventure.magic.MagicContent;
import com.melnevex.adventure.magic.Spell;
import com.melnevex.adventure.magic.SpellCaster;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredItem;

/** Server-side glue for the RPG layer: races, XP grants, skill ups, combat, drops. */
public final class RpgEvents {

    /**
     * Each call adds every listener again, so calling this twice would run each handler twice per
     * event. addListener infers the event type from the single parameter of each method reference.
     */
    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(RpgEvents::onJoin);
        bus.addListener(RpgEvents::onXp);
        bus.addListener(RpgEvents::onIncomingDamage);
        bus.addListener(RpgEvents::onDamageDealt);
        bus.addListener(RpgEvents::onDeath);
        bus.addListener(RpgEvents::onDrops);
        bus.addListener(RpgEvents::onBlockDrops);
        bus.addListener(RpgEvents::onEffect);
        bus.addListener(RpgEvents::onPlayerTick);
        bus.addListener(RpgEvents::onEntityTick);
        bus.addListener(RpgEvents::onLogin);
        bus.addListener(RpgEvents::onRespawn);
    }

    // ----- API used by other systems -------------------------------------------------------

    /** Sets the player's race; the first choice is free, later changes lock at level 5. */
    public static void chooseRace(ServerPlayer player, String id) {
        // An id that Race.byId does not resolve comes back null and is ignored without any message
        // to the player.
        Race race = Race.byId(id);
        RpgState state = RpgData.rpg(player);
        if (race == null) {
            return;
        }
        // The level-5 lock applies only when a race is already stored. A level-10 player who never
        // picked a race can still make a first choice.
        boolean first = state.raceOrNull() == null;
        if (!first && AdventureData.get(player).level() >= 5) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.race.locked"));
            return;
        }
        // The attachment is replaced with a copy that carries the new race. Only after that is
        // applyRace called with the player alone, so the order matters.
        player.setData(RpgData.RPG, state.withRace(race));
        RpgStats.applyRace(player);
        player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.race.chosen",
                Component.translatable(race.langKey())));
        // Forty totem particles burst around the torso. The sound passes a null player, so
        // everyone nearby hears it, including the chooser.
        player.level().sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0,
                player.getZ(), 40, 0.5, 1.0, 0.5, 0.3);
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS,
                0.8F, 0.8F);
    }

    /** Opens the RPG gear screen. */
    public static void openGear(ServerPlayer player) {
        // The menu factory takes the player captured here rather than the opener argument.
        player.openMenu(new SimpleMenuProvider((id, inv, opener) -> GearMenu.server(id, inv, player),
                Component.translatable("gui.melnevex_adventure.gear")));
    }

    /** Single entry point for adventure XP, used by every XP source (kills, vanilla orbs, blocks). */
    public static void grantXp(ServerPlayer player, long amount, String source, int mobLevel, int eliteTier) {
        // Zero or negative grants stop before the race bonus or any packet.
        if (amount <= 0) {
            return;
        }
        // Humans get a ten percent bonus, rounded. A grant of 7 becomes 7.7 and then 8, while a
        // grant of 1 becomes 1.1 and rounds back to 1, so single-point grants gain nothing.
        if (RpgData.rpg(player).raceOrNull() == Race.HUMAN) {
            amount = Math.round(amount * 1.10);
        }
        AdventureProfile profile = AdventureData.get(player);
        // A maxed profile stores nothing and sends no HUD packet.
        if (profile.maxed()) {
            return;
        }
        AdventureProgression.set(player, profile.plusXp(amount));
        // The packet reports the amount after the bonus, clamped to int range. The source is a
        // translation key or a description id that the HUD shows.
        PacketDistributor.sendToPlayer(player,
                new AdventureNetwork.XpGain((int) Math.min(Integer.MAX_VALUE, amount), source, mobLevel, eliteTier));
    }

    /** Gives skill experience; on a level-up notifies the client and, at a milestone, reapplies skill stats. */
    public static void grantSkill(ServerPlayer player, Skill skill, long amount) {
        if (amount <= 0) {
            return;
        }
        RpgState before = RpgData.rpg(player);
        int was = before.level(skill);
        // One grant can cross several levels. The SkillUp packet then reports only the final
        // level.
        RpgState after = before.plusSkill(skill, amount);
        player.setData(RpgData.RPG, after);
        int now = after.level(skill);
        if (now > was) {
            PacketDistributor.sendToPlayer(player, new AdventureNetwork.SkillUp(skill.ordinal(), now));
            // Skill stats are reapplied only when the milestone count between the old and new
            // level rises, not on every level-up.
            if (Skill.milestones(now) > Skill.milestones(was)) {
                RpgStats.applySkills(player);
            }
        }
    }

    // ----- Listeners -----------------------------------------------------------------------

    private static void onXp(PlayerXpEvent.XpChange event) {
        // Only positive changes count. Orbs carry mob level 0 and elite tier 0, so the HUD shows
        // no mob badge for them.
        if (event.getAmount() <= 0 || !(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        grantXp(player, event.getAmount(), "hud.melnevex_adventure.xp.orbs", 0, 0);
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        // loadedFromDisk skips entities reloaded from a saved chunk, so only fresh joins are
        // considered.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity living) || event.loadedFromDisk()) {
            return;
        }
        // The scaled flag stops a mob that joins a level again from being given a second set of
        // stats.
        if (MobScaling.scales(living) && !RpgData.mob(living).scaled()) {
            MobScaling.assign(level, living);
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Stats are rebuilt on every login, before Tuft is filled, so fill reads the current
            // MAX_TUFT.
            RpgStats.applyAll(player);
            // Fill the tuft pool when new (sentinel) — so a fresh character starts with Tuft,
            // not an empty gauge.
            if (player.getData(RpgData.TUFT) < 0) {
                Tuft.fill(player);
            }
        }
    }

    /**
     * Stats are applied first, so the respawn fill uses the current MAX_TUFT value.
     */
    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            RpgStats.applyAll(player);
            Tuft.fill(player); // a full Tuft pool on respawn
        }
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) {
            return;
        }

        // Player's weapon damage: skill bonus + crits (melee or any ranged).
        if (source.getEntity() instanceof ServerPlayer player && victim != player) {
            // A hit counts as ranged when its direct entity is any projectile. That choice selects
            // Archery or Combat for both the perk and the skill XP.
            boolean ranged = source.getDirectEntity() instanceof Projectile;
            RpgState state = RpgData.rpg(player);
            float amount = event.getAmount();
            Skill drained = ranged ? Skill.ARCHERY : Skill.COMBAT;
            // For example, a base of 10 with an Archery perk of 0.2 gives 12. An elf's ranged shot
            // then reaches 13.8.
            amount *= (float) (1.0 + drained.perk(state.level(drained)));
            if (ranged && state.raceOrNull() == Race.ELF) {
                amount *= 1.15F; // elven precision
            }
            // Crit layer. Every hit has some crit chance, so criticals matter for swords and
            // bows alike. Archery gives bowmen a stronger shot on top.
            double critChance = player.getAttributeValue(AdventureAttributes.CRIT_CHANCE);
            double critBonus = player.getAttributeValue(AdventureAttributes.CRIT_DAMAGE);
            // Bowmen at Archery 25 gain ten points of crit chance, and at 50 they also gain half
            // again of crit damage. Both thresholds stack.
            if (ranged && state.level(Skill.ARCHERY) >= 25) {
                critChance += 0.10;
            }
            if (ranged && state.level(Skill.ARCHERY) >= 50) {
                critBonus += 0.50;
            }
            if (player.getRandom().nextDouble() < critChance) {
                // With a crit bonus of 0.5, the 13.8 shot becomes 20.7.
                amount *= (float) (1.0 + critBonus);
                // A visible and audible crit beat.
                level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY(0.6), victim.getZ(),
                        14, 0.3, 0.4, 0.3, 0.3);
                level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                        SoundSource.PLAYERS, 0.8F, 1.3F);
            }
            // The execute bonus applies only to melee hits, and only when the victim is below
            // thirty percent of its max health before this hit.
            if (state.level(Skill.COMBAT) >= 10 && !ranged && victim.getHealth() < victim.getMaxHealth() * 0.3F) {
                amount *= 1.25F;
            }
            // This amount is set before armour and absorption are applied. The skill XP below is
            // therefore based on the pre-armour figure.
            event.setAmount(amount);
            // Skill XP is the damage capped at the victim's current health, rounded, with a
            // minimum of 1. A 20.7 hit on a mob with 6 health gives 6.
            grantSkill(player, drained, Math.max(1, Math.round(Math.min(amount, victim.getHealth()))));
            // "On hit": the held weapon's rune discharges into the struck mob.
            ItemStack weapon = player.getMainHandItem();
            Spell hitSpell = weapon.get(MagicContent.SPELL.get());
            // The weapon rune fires only for direct melee damage or for an arrow-type projectile.
            // Other damage types and other projectiles the player causes do not trigger it.
            if (hitSpell != null && hitSpell.trigger() == Spell.Trigger.ON_HIT
                    && (source.is(DamageTypes.PLAYER_ATTACK)
                    || (ranged && source.getDirectEntity() instanceof AbstractArrow))) {
                SpellCaster.cast(player, hitSpell, victim, true);
            }
        }

        // "On hurt": worn rune items discharge back at attackers.
        if (victim instanceof ServerPlayer hurt && source.getEntity() instanceof LivingEntity attacker
                && attacker != hurt) {
            // Every worn piece with an on-hurt rune fires at the attacker, so two such items give
            // two casts per hit.
            for (ItemStack worn : RpgData.gear(hurt)) {
                Spell spell = worn.get(MagicContent.SPELL.get());
                if (spell != null && spell.trigger() == Spell.Trigger.ON_HURT) {
                    SpellCaster.cast(hurt, spell, attacker, true);
                }
            }
        }

        // Affixes on players' attackers: frost slows, venomous poisons.
        if (source.getEntity() instanceof LivingEntity attacker && victim instanceof Player) {
            // The attacker can be any living entity, including another player. The effects come
            // only from affixes found in its MobInfo.
            MobInfo info = RpgData.mob(attacker);
            if (info.has(Affix.FROST)) {
                // Sixty ticks is three seconds. Amplifier 1 is Slowness II, while the poison below
                // is level I.
                victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), attacker);
            }
            if (info.has(Affix.VENOMOUS)) {
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), attacker);
            }
        }
    }

    private static void onDamageDealt(LivingDamageEvent.Post event) {
        // The Post event reports the health actually removed after armour and absorption, so
        // lifesteal ignores the blocked part.
        float dealt = event.getHealthDamage();
        if (dealt <= 0 || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        double steal = 0;
        if (attacker instanceof ServerPlayer player) {
            steal = player.getAttributeValue(AdventureAttributes.LIFESTEAL);
        }
        // The vampiric affix adds a quarter to any player lifesteal. Eight health removed with a
        // steal of 0.25 heals 2.
        if (RpgData.mob(attacker).has(Affix.VAMPIRIC)) {
            steal += 0.25;
        }
        // The isAlive check keeps an attacker that died during the exchange from being healed.
        if (steal > 0 && attacker.isAlive()) {
            attacker.heal((float) (dealt * steal));
        }
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Players are excluded, so player deaths never explode or grant kill XP.
        if (!(dead.level() instanceof ServerLevel level) || dead instanceof Player) {
            return;
        }
        MobInfo info = RpgData.mob(dead);
        // A volatile mob explodes whoever killed it. ExplosionInteraction.NONE hurts entities but
        // leaves blocks intact.
        if (info.has(Affix.VOLATILE)) {
            level.explode(dead, dead.getX(), dead.getY() + 0.5, dead.getZ(), 1.8F, Level.ExplosionInteraction.NONE);
        }
        // Kill XP goes only to a player credited as the source's entity. Deaths from environmental
        // damage are left out.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Unscaled mobs give a quarter of their max health, rounded, with a minimum of 1. A
        // 20-health mob gives 5, and a 2-health mob rounds 0.5 up to 1.
        long xp = info.scaled() ? MobScaling.killXp(dead.getMaxHealth(), info)
                : Math.max(1, Math.round(dead.getMaxHealth() / 4F));
        // Champion is checked first, so a mob flagged both champion and elite reports tier 2.
        int eliteTier = info.champion() ? 2 : info.elite() ? 1 : 0;
        grantXp(player, xp, dead.getType().getDescriptionId(), info.level(), eliteTier);
        // Combat perk: a short speed burst after a melee kill.
        if (RpgData.rpg(player).level(Skill.COMBAT) >= 10
                && !(event.getSource().getDirectEntity() instanceof Projectile)) {
            player.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 0, true, false, true));
        }
    }

    private static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) {
            return;
        }
        // Player deaths return at the end of this branch, so players never roll the mob loot
        // below.
        if (dead instanceof ServerPlayer player) {
            // Without keepInventory, the RPG gear slots drop like the rest of the inventory.
            if (!level.getGameRules().get(GameRules.KEEP_INVENTORY)) {
                // Each non-empty gear slot is spawned at the player's feet and then set to EMPTY
                // in the list from RpgData.gear.
                List<ItemStack> gear = RpgData.gear(player);
                for (int i = 0; i < gear.size(); i++) {
                    if (!gear.get(i).isEmpty()) {
                        event.getDrops().add(new ItemEntity(level, player.getX(), player.getY(), player.getZ(),
                                gear.get(i)));
                        gear.set(i, ItemStack.EMPTY);
                    }
                }
            }
            return;
        }
        // isRecentlyHit is true only for a death shortly after a player hit. Without it, this mob
        // loot is skipped.
        if (!event.isRecentlyHit()) {
            return; // no farming loot from environmental/unattended deaths
        }
        MobInfo info = RpgData.mob(dead);
        RandomSource random = dead.getRandom();
        // Champions roll at 30%, elites at 8%, and others at 0.2% per level above 10. At level 35
        // that is 5%, and at level 10 or below it is zero.
        double gearChance = info.champion() ? 0.30 : info.elite() ? 0.08 : 0.002 * Math.max(0, info.level() - 10);
        if (random.nextDouble() < gearChance) {
            List<DeferredItem<GearItem>> bests = GearContent.legendaries();
            // One legendary is picked uniformly from GearContent.legendaries.
            drop(event, dead, new ItemStack(bests.get(random.nextInt(bests.size())).get()));
        }
        // Shard chance is 5% plus 0.2% per level, plus 50% for elites. An elite at level 20 has a
        // 59% chance. Elites drop 1 to 3 shards and others exactly 1, because nextInt(1) is 0.
        if (info.scaled() && random.nextDouble() < 0.05 + 0.002 * info.level() + (info.elite() ? 0.5 : 0.0)) {
            drop(event, dead, new ItemStack(MagicContent.TUFT_SHARD.get(), 1 + random.nextInt(info.elite() ? 3 : 1)));
        }
    }

    private static void drop(LivingDropsEvent event, LivingEntity dead, ItemStack stack) {
        // The stack spawns half a block above the mob's feet.
        event.getDrops().add(new ItemEntity(dead.level(), dead.getX(), dead.getY() + 0.5, dead.getZ(), stack));
    }

    /** Mining/Foraging/Farming XP + perks for a block a player just broke. */
    private static void rewardBreak(ServerPlayer player, BlockState state) {
        // The branches are checked in order, so anything in the ores tag is handled as an ore even
        // if it is also stone.
        if (state.is(Tags.Blocks.ORES)) {
            int value = oreValue(state);
            if (RpgData.rpg(player).level(Skill.MINING) >= 50) {
                // The doubling happens before both grants. At Mining 50 a diamond ore gives 50
                // adventure XP and 100 Mining XP, against 25 and 50 below that level.
                value *= 2; // doubled ore XP
            }
            grantXp(player, value, state.getBlock().getDescriptionId(), 0, 0);
            grantSkill(player, Skill.MINING, value * 2L);
        } else if (state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(Tags.Blocks.STONES)) {
            grantSkill(player, Skill.MINING, 1);
        } else if (state.is(BlockTags.LOGS)) {
            grantSkill(player, Skill.FORAGING, 3);
        } else if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
            grantSkill(player, Skill.FARMING, 4);
            grantXp(player, 1, state.getBlock().getDescriptionId(), 0, 0);
            if (RpgData.rpg(player).level(Skill.FARMING) >= 25) {
                // Half a health point, a quarter heart, per mature crop.
                player.heal(0.5F);
            }
        }
    }

    /**
     * The tiers are tested from highest to lowest, so an ore in several tags gets the highest
     * value. Ores not listed, such as coal or copper, give 3.
     */
    private static int oreValue(BlockState state) {
        if (state.is(Tags.Blocks.ORES_DIAMOND)
                || state.is(Tags.Blocks.ORES_EMERALD)
                || state.is(Tags.Blocks.ORES_NETHERITE_SCRAP)) {
            return 25;
        }
        if (state.is(Tags.Blocks.ORES_GOLD)
                || state.is(Tags.Blocks.ORES_LAPIS)) {
            return 8;
        }
        if (state.is(Tags.Blocks.ORES_IRON)
                || state.is(Tags.Blocks.ORES_REDSTONE)
                || state.is(Tags.Blocks.ORES_QUARTZ)) {
            return 5;
        }
        return 3;
    }

    private static void onBlockDrops(BlockDropsEvent event) {
        // Creative players get neither XP nor lucky breaks.
        if (!(event.getBreaker() instanceof ServerPlayer player) || player.isCreative()) {
            return;
        }
        BlockState state = event.getState();
        // Break XP is granted before the drops are checked, so a break that drops nothing still
        // rewards the player.
        rewardBreak(player, state);

        // This choice matches rewardBreak except for stone, which gets skill XP but never a lucky
        // break.
        Skill skill = state.is(Tags.Blocks.ORES) ? Skill.MINING
                : state.is(BlockTags.LOGS) ? Skill.FORAGING
                : state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state) ? Skill.FARMING : null;
        if (skill == null || event.getDrops().isEmpty()) {
            return;
        }
        int level = RpgData.rpg(player).level(skill);
        // The skill's perk value is used directly as the probability. A perk of 0.15 doubles drops
        // on about fifteen percent of breaks.
        if (player.getRandom().nextDouble() >= skill.perk(level)) {
            return;
        }
        // Lucky break: double every resource drop, but never the block's own item.
        ArrayList<ItemEntity> extra = new ArrayList<>();
        // Copies go into a separate list and are added after the loop, so the drop list is not
        // changed while it is being iterated.
        for (ItemEntity e : event.getDrops()) {
            // Items whose block is the broken block are skipped, so an ore that drops itself is
            // never duplicated.
            if (e.getItem().getItem() instanceof BlockItem bi
                    && bi.getBlock() == state.getBlock()) {
                continue;
            }
            extra.add(new ItemEntity(event.getLevel(), e.getX(), e.getY(), e.getZ(), e.getItem().copy()));
        }
        event.getDrops().addAll(extra);
        // The particles appear only when at least one copy was actually added.
        if (!extra.isEmpty()) {
            event.getLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    event.getPos().getX() + 0.5, event.getPos().getY() + 0.5, event.getPos().getZ() + 0.5,
                    5, 0.3, 0.3, 0.3, 0.0);
        }
    }

    /** Constructs can't be poisoned or hungered — a racial immunity. */
    private static void onEffect(MobEffectEvent.Applicable event) {
        // Only players are checked, and only on the server side.
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide()) {
            return;
        }
        Holder<MobEffect> effect = event.getEffectInstance().getEffect();
        // A Construct's poison and hunger are refused through DO_NOT_APPLY, while every other
        // effect applies as usual.
        if (RpgData.rpg(player).raceOrNull() == Race.CONSTRUCT
                && (effect == MobEffects.POISON || effect == MobEffects.HUNGER)) {
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        }
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Tuft regenerates every half second.
        if (player.tickCount % 10 == 0) {
            Tuft.regenerate(player, 0.5F);
        }
        // Rune passives: a worn rune item pulses around its bearer every 5 seconds.
        if (player.tickCount % 100 == 0) {
            for (ItemStack worn : RpgData.gear(player)) {
                Spell passive = worn.get(MagicContent.SPELL.get());
                if (passive != null && passive.trigger() == Spell.Trigger.PULSE) {
                    SpellCaster.cast(player, passive, null, true);
                }
            }
        }
        // Gear effects and dark vision run once a second, on ticks divisible by 20.
        if (player.tickCount % 20 != 0) {
            return;
        }
        GearEffects.tick(player);
        RpgState state = RpgData.rpg(player);
        boolean dwarf = state.raceOrNull() == Race.DWARF;
        boolean deepEyes = state.level(Skill.MINING) >= 10;
        // Players who are neither dwarves nor at Mining 10 skip the sky and light checks entirely.
        if (!dwarf && !deepEyes) {
            return;
        }
        BlockPos at = player.blockPosition();
        boolean darkVision;
        // In dimensions where depthCounts holds, dwarves need more than 12 blocks of rock cover
        // and no sky view. Deep eyes needs 48 or more.
        if (MobScaling.depthCounts(player.level().dimensionType())) {
            // In these dimensions count rock overhead rather than using the Y coordinate.
            int cover = MobScaling.rockCover(player.level(), at);
            darkVision = (dwarf && cover > 12 && !player.level().canSeeSky(at))
                    || (deepEyes && cover >= 48);
        } else {
            // Elsewhere, dwarves need to be below Y 40 and out of sky view. Deep eyes needs only
            // to be below Y 16, even under open sky.
            darkVision = (dwarf && player.getY() < 40 && !player.level().canSeeSky(at))
                    || (deepEyes && player.getY() < 16);
        }
        // The effect is renewed each second while raw light is below 7. It lasts 400 ticks, so it
        // stays for up to twenty seconds after leaving the dark.
        if (darkVision && player.level().getMaxLocalRawBrightness(at) < 7) {
            // Dwarf sight / Mining 10 "deep sight" — a refreshed night vision.
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, true));
        }
    }

    /** Regenerating affix: the mob heals once a second. */
    private static void onEntityTick(EntityTickEvent.Post event) {
        // Every entity's own tickCount is checked, so healing lands once a second from its spawn,
        // and only on the server.
        Entity entity = event.getEntity();
        if (entity.tickCount % 20 != 0 || entity.level().isClientSide()
                || !(entity instanceof LivingEntity living)) {
            return;
        }
        MobInfo info = RpgData.mob(living);
        if (info.has(Affix.REGENERATING) && living.isAlive() && living.getHealth() < living.getMaxHealth()) {
            // Heal is 1 plus a twentieth of the mob level. A level-10 mob heals 1.5, and a
            // level-40 mob heals 3.
            living.heal(1F + info.level() / 20F);
        }
    }

    /**
     * Only static members are used, so instances are blocked.
     */
    private RpgEvents() {}
}
