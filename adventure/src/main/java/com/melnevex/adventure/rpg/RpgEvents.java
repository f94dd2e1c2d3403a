/*
 * Server-side NeoForge handlers that turn game events into character xp, skill xp, combat
 * modifiers and loot. Player damage passes through three stages in order: incoming damage applies
 * skill multipliers and mob affix effects, the pre-damage stage rolls crits, and the post-damage
 * stage trains Combat or Archery and applies lifesteal. Deaths grant kill xp and detonate volatile
 * mobs, while drops move a dead player's gear slots into the drop list and roll gear and shard
 * spoils for mobs. Breaking blocks trains skills and may double drops; onPlace records placed ores
 * in per-chunk data, and onBlockDrops clears that record so placed ores never pay. Player and
 * entity tick handlers run once every 20 ticks, for gear effects, depth night vision and
 * regeneration.
 */
package com.melnevex.adventure.rpg;

import com.melnevex.adventure.gear.GearContent;
import com.melnevex.adventure.gear.GearEffects;
import com.melnevex.adventure.gear.GearItem;
import com.melnevex.adventure.gear.GearMenu;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProfile;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.waking.Omen;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.magic.CoreMagic;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * Wires the RPG loop: mobs get levelled as they appear, damage and kills
 * train Combat/Archery and roll spoils, and block breaks train Mining,
 * Foraging and Farming.
 */
public final class RpgEvents {

    /**
     * Nothing here fires until this is called; every handler except onPlace uses the bus's default
     * priority.
     */
    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;
        bus.addListener(RpgEvents::onJoin);
        bus.addListener(RpgEvents::onXp);
        bus.addListener(RpgEvents::onIncomingDamage);
        bus.addListener(RpgEvents::onDamagePre);
        bus.addListener(RpgEvents::onDamageDealt);
        bus.addListener(RpgEvents::onDeath);
        bus.addListener(RpgEvents::onDrops);
        bus.addListener(RpgEvents::onBlockDrops);
        // LOWEST so anything that adds or cancels a placement has its say first.
        bus.addListener(EventPriority.LOWEST, RpgEvents::onPlace);
        bus.addListener(RpgEvents::onPlayerTick);
        bus.addListener(RpgEvents::onEntityTick);
        bus.addListener(RpgEvents::onLogin);
        bus.addListener(RpgEvents::onRespawn);
    }

    /**
     * The factory ignores its own player argument and always builds the server-side gear menu for
     * the player passed in here.
     */
    public static void openGear(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> GearMenu.server(id, inv, player),
                Component.translatable("gui.melnevex_adventure.gear")));
    }

    // --------------------------------------------------------- character xp --

    /** Adds character xp and reports it to the client for the side popups. */
    public static void grantXp(ServerPlayer player, long amount, String source, int level, int elite) {
        // Zero or negative amounts return before any profile lookup, so they send no popup.
        if (amount <= 0) return;
        // Dawn-born players earn 5% more, rounded: 100 becomes 105, 10 becomes 11, and 1 stays 1.
        amount = SpeciesData.state(player).omenOrNull() == Omen.DAWN_BORN
                ? Math.round(amount * 1.05) : amount;
        AdventureProfile profile = AdventureData.get(player);
        // A maxed profile returns here, so no popup packet is sent either.
        if (profile.maxed()) return;
        AdventureProgression.set(player, profile.plusXp(amount));
        // The packet field is an int, so only the displayed amount is clamped to
        // Integer.MAX_VALUE; the profile received the full long.
        PacketDistributor.sendToPlayer(player, new AdventureNetwork.XpGain(
                (int) Math.min(Integer.MAX_VALUE, amount), source, level, elite));
    }

    /**
     * Adds skill xp. A level-up is reported to the client, and crossing a
     * milestone tier re-applies the skill stats.
     */
    public static void grantSkill(ServerPlayer player, Skill skill, long amount) {
        // Non-positive amounts are skipped so a call can never lower a level.
        if (amount <= 0) return;
        RpgState before = RpgData.rpg(player);
        // The level is read before the add so a crossing can be detected by comparing the two.
        int was = before.level(skill);
        RpgState after = before.plusSkill(skill, amount);
        // The new state is stored before the packet is sent and before the stats are reapplied.
        player.setData(RpgData.RPG, after);
        int now = after.level(skill);
        if (now > was) {
            PacketDistributor.sendToPlayer(player, new AdventureNetwork.SkillUp(skill.ordinal(), now));
            // A level-up that stays in the same milestone tier only notifies the client; stats are
            // rebuilt only when the tier count rises.
            if (Skill.milestones(now) > Skill.milestones(was)) RpgStats.applySkills(player);
        }
    }

    private static void onXp(PlayerXpEvent.XpChange event) {
        // Vanilla xp gains also count as character xp.
        if (event.getAmount() > 0 && event.getEntity() instanceof ServerPlayer player) {
            // Goes through grantXp, so the Dawn-born bonus and the maxed check apply to orb xp as
            // well; level and elite are 0 because no mob is involved.
            grantXp(player, event.getAmount(), "hud.melnevex_adventure.xp.orbs", 0, 0);
        }
    }

    // --------------------------------------------------------------- mobs --

    private static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        // Only fresh spawns are scaled: a mob loaded from disk or one already marked scaled keeps
        // the level it had.
        if (entity instanceof LivingEntity living
                && !event.loadedFromDisk()
                && MobScaling.scales(living)
                && !RpgData.mob(living).scaled()) {
            MobScaling.assign(level, living);
        }
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Rebuild the RPG stats on login.
        if (event.getEntity() instanceof ServerPlayer player) RpgStats.applyAll(player, false);
    }

    private static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) RpgStats.applyAll(player, !event.isEndConquered());
    }

    /**
     * First of the three damage stages, so the amount set here is what the crit stage later
     * multiplies.
     */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel)) return;

        // Skill perks scale the player's outgoing damage.
        if (source.getEntity() instanceof ServerPlayer player && victim != player) {
            // A projectile as direct source selects Archery; anything else, including spells
            // without a projectile, counts as melee Combat.
            boolean ranged = source.getDirectEntity() instanceof Projectile;
            RpgState state = RpgData.rpg(player);
            float amount = event.getAmount();
            Skill skill = ranged ? Skill.ARCHERY : Skill.COMBAT;
            // The perk is added to 1: a perk of 0.2 turns 10 damage into 12.
            amount *= (float) (1.0 + skill.perk(state.level(skill)));
            // Combat 10 or more adds 25% to melee hits on a victim under 30% of its max health, so
            // 12 becomes 15.
            if (state.level(Skill.COMBAT) >= 10 && !ranged
                    && victim.getHealth() < victim.getMaxHealth() * 0.3f) {
                amount *= 1.25f; // bonus against low-health targets
            }
            event.setAmount(amount);
        }

        // Affixes bite back as effects, not damage.
        if (source.getEntity() instanceof LivingEntity attacker && victim instanceof Player) {
            MobInfo info = RpgData.mob(attacker);
            // Amplifier 1 is Slowness II; both effects last 60 ticks, three seconds.
            if (info.has(Affix.FROST)) victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 1), attacker);
            if (info.has(Affix.VENOMOUS)) victim.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0), attacker);
        }
    }

    /**
     * Rolls the player's critical hit into the damage and plays the crit
     * particles and sound.
     */
    private static void onDamagePre(LivingDamageEvent.Pre event) {
        DamageSource source = event.getSource();
        LivingEntity victim = event.getEntity();
        if (!(victim.level() instanceof ServerLevel level)) return;
        if (!(source.getEntity() instanceof ServerPlayer player) || victim == player) return;
        // Hits already reduced to zero, such as fully blocked ones, cannot crit.
        if (event.getNewDamage() <= 0f) return;

        boolean ranged = source.getDirectEntity() instanceof Projectile;
        RpgState state = RpgData.rpg(player);
        double chance = player.getAttributeValue(AdventureAttributes.CRIT_CHANCE);
        // Ranged hits at Archery 25 or more add 0.10 to the crit chance, so 0.15 becomes 0.25.
        if (ranged && state.level(Skill.ARCHERY) >= 25) {
            chance += 0.10;
        }
        // A chance of 1 or more always crits, and 0 or less never does.
        if (player.getRandom().nextDouble() >= chance) return;

        // The multiplier is the bonus above base damage: crit damage 0.5 plus the Archery 50
        // ranged bonus of 0.5 doubles the hit.
        double mult = player.getAttributeValue(AdventureAttributes.CRIT_DAMAGE);
        if (ranged && state.level(Skill.ARCHERY) >= 50) mult += 0.5;
        event.setNewDamage(event.getNewDamage() * (float) (1.0 + mult));
        // Particles appear at 60% of the victim's height.
        level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY(0.6), victim.getZ(),
                14, 0.3, 0.4, 0.3, 0.3);
        level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                SoundSource.PLAYERS, 0.8f, 1.3f);
    }

    /**
     * Trains Combat/Archery on dealt damage; lifesteal runs on the health
     * damage, so absorption never heals.
     */
    private static void onDamageDealt(LivingDamageEvent.Post event) {
        // Only the server trains skills and heals.
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;

        // Combat / Archery training: a lethal hit is capped at the victim's max health.
        if (event.getSource().getEntity() instanceof ServerPlayer player
                && victim != player && event.getInflictedDamage() > 0f) {
            Skill skill = event.getSource().getDirectEntity() instanceof Projectile
                    ? Skill.ARCHERY : Skill.COMBAT;
            // When the victim's health is already 0 the hit was lethal, so overkill is capped: 100
            // damage on a 20-max-health mob trains 20.
            float paid = victim.getHealth() > 0f
                    ? event.getInflictedDamage() : Math.min(event.getInflictedDamage(), victim.getMaxHealth());
            // Fractional hits still train at least 1: 0.3 rounds to 0 and becomes 1.
            grantSkill(player, skill, Math.max(1, Math.round(paid)));
        }

        // Health damage leaves out absorption, so hits soaked by absorption hearts heal nothing.
        float dealt = event.getHealthDamage();
        if (dealt <= 0f) return;
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        double steal = 0.0;
        if (attacker instanceof ServerPlayer player) {
            steal = player.getAttributeValue(AdventureAttributes.LIFESTEAL);
        }
        // Vampiric adds 25% on top of any player lifesteal; a non-player attacker starts from 0.
        if (RpgData.mob(attacker).has(Affix.VAMPIRIC)) steal += 0.25;
        // A dead attacker is not healed.
        if (steal <= 0.0 || !attacker.isAlive()) return;
        // 8 health damage at 0.25 steal heals 2.
        attacker.heal((float) (dealt * steal));
    }

    private static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Player deaths are handled only in onDrops.
        if (!(dead.level() instanceof ServerLevel level) || dead instanceof Player) return;
        // Summons give no xp and never explode.
        if (Bonds.isSummon(dead)) return;

        MobInfo info = RpgData.mob(dead);
        // The explosion happens whatever killed the mob, before the player-killer check below.
        if (info.has(Affix.VOLATILE)) {
            level.explode(dead, dead.getX(), dead.getY() + 0.5, dead.getZ(),
                    1.8f, Level.ExplosionInteraction.NONE); // never grief
        }

        // Only a kill credited to a player pays xp.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;

        // Unscaled mobs pay a quarter of max health, rounded, at least 1: 20 gives 5, 2 gives 1.
        long xp = info.scaled()
                ? MobScaling.killXp(dead.getMaxHealth(), info)
                : Math.max(1, Math.round(dead.getMaxHealth() / 4f));
        // Champion is checked first, so a mob flagged as both reports tier 2.
        int eliteTier = info.champion() ? 2 : info.elite() ? 1 : 0;
        grantXp(player, xp, dead.getType().getDescriptionId(), info.level(), eliteTier);

        // Melee kills at Combat 10 grant a brief speed boost.
        boolean ranged = event.getSource().getDirectEntity() instanceof Projectile;
        // The Speed effect lasts 60 ticks at amplifier 0, ambient, with no particles but with its
        // icon shown.
        if (RpgData.rpg(player).level(Skill.COMBAT) >= 10 && !ranged) {
            player.addEffect(new MobEffectInstance(
                    MobEffects.SPEED, 60, 0, true, false, true));
        }
    }

    /**
     * Marks the dead player's fresh item entities, nearby and in the drops,
     * as thrown by that player.
     */
    private static void markTheirs(ServerLevel level, ServerPlayer player, LivingDropsEvent event) {
        // Age 0 means the item entity appeared this tick; items already owned by someone keep
        // their owner.
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class,
                player.getBoundingBox().inflate(1.0),
                item -> item.getAge() == 0 && item.getOwner() == null)) {
            e.setThrower(player);
        }
        // Drops still in the list are not in the level yet, so the search above cannot find them.
        for (ItemEntity e : event.getDrops()) {
            if (e.getOwner() == null) e.setThrower(player);
        }
    }

    private static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(dead.level() instanceof ServerLevel level)) return;

        if (dead instanceof ServerPlayer player) {
            // Under keepInventory the gear slots stay on the player.
            if (!Boolean.TRUE.equals(level.getGameRules().get(GameRules.KEEP_INVENTORY))) {
                // Gear slots drop with the rest of the inventory.
                List<ItemStack> gear = RpgData.gear(player);
                // Each non-empty slot becomes a drop at the player's feet and is cleared in the
                // list.
                for (int i = 0; i < gear.size(); i++) {
                    if (gear.get(i).isEmpty()) continue;
                    event.getDrops().add(new ItemEntity(level,
                            player.getX(), player.getY(), player.getZ(), gear.get(i)));
                    gear.set(i, ItemStack.EMPTY);
                }
            }
            // Marking runs with or without keepInventory.
            markTheirs(level, player, event);
            return;
        }

        // Spoils need a recent player hit; summons never drop them.
        if (!event.isRecentlyHit() || Bonds.isSummon(dead)) return;
        MobInfo info = RpgData.mob(dead);
        RandomSource random = dead.getRandom();

        // Champions and elites can drop a legendary; high-level mobs have a small chance.
        double gearChance = info.champion() ? 0.30 : info.elite() ? 0.08 : 0.002 * Math.max(0, info.level() - 10);
        if (random.nextDouble() < gearChance) {
            List<DeferredItem<GearItem>> pool = GearContent.legendaries();
            // The legendary is picked uniformly from the pool.
            drop(event, dead, new ItemStack(pool.get(random.nextInt(pool.size())).get()));
        }

        // Scaled mobs can drop tuft shards.
        if (info.scaled()) {
            // A level 20 elite rolls 0.05 + 0.04 + 0.5 = 0.59.
            double chance = 0.05 + 0.002 * info.level() + (info.elite() ? 0.5 : 0.0);
            if (random.nextDouble() < chance) {
                // Elites drop 1 to 3 shards; others always drop exactly 1.
                drop(event, dead, new ItemStack(CoreMagic.TUFT_SHARD.get(), 1 + random.nextInt(info.elite() ? 3 : 1)));
            }
        }
    }

    private static void drop(LivingDropsEvent event, LivingEntity dead, ItemStack stack) {
        // Spawns half a block above the mob's position.
        event.getDrops().add(new ItemEntity(dead.level(),
                dead.getX(), dead.getY() + 0.5, dead.getZ(), stack));
    }

    /**
     * Branch order matters: a block that is both an ore and in a stone tag pays as an ore.
     */
    private static void rewardBreak(ServerPlayer player, BlockState state) {
        // Ores pay character xp and Mining; stone trains Mining, logs Foraging, ripe crops Farming.
        if (state.is(Tags.Blocks.ORES)) {
            int value = oreValue(state);
            // Mining 50 doubles ore value: a diamond ore gives 50 xp and 100 Mining.
            if (RpgData.rpg(player).level(Skill.MINING) >= 50) value *= 2;
            grantXp(player, value, state.getBlock().getDescriptionId(), 0, 0);
            grantSkill(player, Skill.MINING, value * 2L);
        } else if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Tags.Blocks.STONES)) {
            grantSkill(player, Skill.MINING, 1);
        } else if (state.is(BlockTags.LOGS)) {
            grantSkill(player, Skill.FORAGING, 3);
        } else if (state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state)) {
            grantSkill(player, Skill.FARMING, 4);
            grantXp(player, 1, state.getBlock().getDescriptionId(), 0, 0);
            // 0.5 health is healed per ripe crop at Farming 25 or more.
            if (RpgData.rpg(player).level(Skill.FARMING) >= 25) player.heal(0.5f);
        }
    }

    /** Ore xp in broad buckets by ore tag. */
    static int oreValue(BlockState state) {
        if (state.is(Tags.Blocks.ORES_DIAMOND)
                || state.is(Tags.Blocks.ORES_EMERALD)
                || state.is(Tags.Blocks.ORES_NETHERITE_SCRAP)) return 25;
        if (state.is(Tags.Blocks.ORES_GOLD) || state.is(Tags.Blocks.ORES_LAPIS)) return 8;
        if (state.is(Tags.Blocks.ORES_IRON)
                || state.is(Tags.Blocks.ORES_REDSTONE)
                || state.is(Tags.Blocks.ORES_QUARTZ)) return 5;
        return 3;
    }

    private static void onBlockDrops(BlockDropsEvent event) {
        // A placed ore is forgotten on any break, creative included.
        BlockState state = event.getState();
        // Forgetting runs before the breaker check so creative and non-player breaks also clear
        // the record; the short circuit keeps non-ores from touching chunk data.
        boolean placed = state.is(Tags.Blocks.ORES)
                && forgetPlacedOre(event.getLevel(), event.getPos());
        // Non-player and creative breaks get no reward and no drop doubling.
        if (!(event.getBreaker() instanceof ServerPlayer player) || player.isCreative()) return;

        // Player-placed or silk-touched ores pay nothing.
        if (!state.is(Tags.Blocks.ORES) || (!placed && !silkTouch(event.getLevel(), event.getTool()))) {
            rewardBreak(player, state);
            // Reported only for ores that paid.
            if (state.is(Tags.Blocks.ORES)) SightBridge.found(player, event.getPos(), state);
        }

        // Stone maps to no skill here, so it trains Mining but never doubles drops.
        Skill skill = state.is(Tags.Blocks.ORES) ? Skill.MINING
                : state.is(BlockTags.LOGS) ? Skill.FORAGING
                : state.getBlock() instanceof CropBlock crop && crop.isMaxAge(state) ? Skill.FARMING
                : null;
        // An empty drop list leaves nothing to double.
        if (skill == null || event.getDrops().isEmpty()) return;

        // The skill perk is the chance to double the drops.
        double chance = skill.perk(RpgData.rpg(player).level(skill));
        if (player.getRandom().nextDouble() >= chance) return;

        ArrayList<ItemEntity> extra = new ArrayList<>();
        // A silk-touched ore dropping its own block is not doubled, but diamonds or logs turned to
        // other items are.
        for (ItemEntity e : event.getDrops()) {
            // The broken block itself is never doubled.
            if (e.getItem().getItem() instanceof BlockItem bi
                    && bi.getBlock() == state.getBlock()) continue;
            // The stack is copied so the original and the extra entity do not share one stack.
            extra.add(new ItemEntity(event.getLevel(), e.getX(), e.getY(), e.getZ(), e.getItem().copy()));
        }
        event.getDrops().addAll(extra);
        // Particles show only when at least one item was actually doubled.
        if (!extra.isEmpty()) {
            event.getLevel().sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    event.getPos().getX() + 0.5, event.getPos().getY() + 0.5, event.getPos().getZ() + 0.5,
                    5, 0.3, 0.3, 0.3, 0.0);
        }
    }

    private static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only a placement that survived every other listener counts as
        // player-placed.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !event.getPlacedBlock().is(Tags.Blocks.ORES)) return;
        // The position is stored as a packed long in the chunk's attachment; marking the chunk
        // unsaved makes it write the new entry to disk.
        LevelChunk chunk = level.getChunkAt(event.getPos());
        chunk.getData(RpgData.PLACED_ORES).add(event.getPos().asLong());
        chunk.markUnsaved();
    }

    /** One of ours being broken → forget it; false means it was always the world's. */
    private static boolean forgetPlacedOre(ServerLevel level, net.minecraft.core.BlockPos pos) {
        LevelChunk chunk = level.getChunkAt(pos);
        // Reading with the existing-or-null call avoids creating an empty attachment on chunks
        // that never held a placed ore.
        PlacedOres placed = chunk.getExistingDataOrNull(RpgData.PLACED_ORES);
        // remove is true only if this position had been recorded, so a natural ore returns false.
        if (placed != null && placed.remove(pos.asLong())) {
            chunk.markUnsaved();
            return true;
        }
        return false;
    }

    /** True if the tool carries Silk Touch. */
    private static boolean silkTouch(ServerLevel level, ItemStack tool) {
        // An empty hand never counts as Silk Touch.
        if (tool.isEmpty()) return false;
        // The enchantment is looked up in the level's registry; if Silk Touch is absent there, the
        // result is false.
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .get(Enchantments.SILK_TOUCH)
                .map(silk -> EnchantmentHelper
                        .getItemEnchantmentLevel(silk, tool) > 0)
                .orElse(false);
    }

    // -------------------------------------------------------------- ticks --

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 20 ticks of the player's own tick count, about once a second.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        // Gear effects run for every player, before the omen and Mining checks.
        GearEffects.tick(player);
        RpgState state = RpgData.rpg(player);
        boolean deepBorn = SpeciesData.state(player).omenOrNull() == Omen.DEEP_BORN;
        boolean deepEyes = state.level(Skill.MINING) >= 10;
        // Players with neither the Deep-born omen nor Mining 10 stop here.
        if (!deepBorn && !deepEyes) return;

        BlockPos at = player.blockPosition();
        // Where depth counts, rock cover decides; elsewhere the Y level does.
        boolean darkVision;
        if (MobScaling.depthCounts(player.level().dimensionType())) {
            // Deep-born needs more than 12 blocks of cover and no sky view; Mining 10 needs 48
            // blocks of cover.
            int cover = MobScaling.rockCover(player.level(), at);
            darkVision = (deepBorn && cover > 12 && !player.level().canSeeSky(at))
                    || (deepEyes && cover >= 48);
        } else {
            // Outside depth-counting dimensions: Deep-born needs Y below 40 with no sky view,
            // Mining 10 needs Y below 16.
            darkVision = (deepBorn && player.getY() < 40 && !player.level().canSeeSky(at))
                    || (deepEyes && player.getY() < 16);
        }
        // Only spots darker than light 7 qualify; the 400-tick effect is renewed every second, so
        // it lasts while the player stays there.
        if (darkVision && player.level().getMaxLocalRawBrightness(at) < 7) {
            player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false, true));
        }
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        // Uses the entity's own tick count, so mobs heal at different moments within the second.
        if (entity.tickCount % 20 != 0 || entity.level().isClientSide()) return;
        if (!(entity instanceof LivingEntity living)) return;
        MobInfo info = RpgData.mob(living);
        if (info.has(Affix.REGENERATING) && living.isAlive() && living.getHealth() < living.getMaxHealth()) {
            // Heals 1 plus a twentieth of the level each second: level 30 heals 2.5.
            living.heal(1.0f + info.level() / 20f);
        }
    }

    /**
     * Only static handlers, so no instances.
     */
    private RpgEvents() {
    }
}
