/*
 * Gives Dragon players a hoard bonus, fire resistance, a fire breath limited by heat, and wings
 * limited by glide time. Values that last (hoard value, tier, heat, venting flag) live in
 * per-player species state, while breathing, spent wings and glide time live in static UUID-keyed
 * collections. Sleeping recounts the hoard. The skill only marks a player as breathing, and the
 * per-tick handler fires puffs, cools heat once a second and runs the wings. A condition provider
 * reads tier and heat back out, and logout, server stop and onForget drop the transient entries.
 */
package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.adventure.species.SpeciesState;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Dragon kit: on sleeping, the tagged items in chests around the bed set a hoard tier that adds
 * health, armor and attack damage. Fire damage is cancelled and lava deals half; burning outside
 * lava is put out. The skill holds a breath of fire that builds heat, and a Dragon that reaches
 * full heat must vent all of it before breathing again. Wings allow a limited glide between
 * landings, and villagers it interacts with hold a grudge.
 */
public final class Dragon implements SpeciesKit {

    /**
     * The single instance; the private constructor keeps any other from being made.
     */
    public static final Dragon KIT = new Dragon();

    /** The hoard tags, from least to most valuable. */
    public static final TagKey<Item> TRINKETS =
            TagKey.create(Registries.ITEM, KinA.id("hoard/trinkets"));
    public static final TagKey<Item> TREASURE =
            TagKey.create(Registries.ITEM, KinA.id("hoard/treasure"));
    public static final TagKey<Item> RICHES =
            TagKey.create(Registries.ITEM, KinA.id("hoard/riches"));

    /** Per-player species-state keys. */
    public static final String HOARD_VALUE = "dragon_hoard";
    public static final String HOARD_TIER = "dragon_hoard_tier";
    /**
     * Heat is stored as an integer count of tenths: setHeat writes round(heat × 10) and heat()
     * divides by 10, so 12.34 is stored as 123 and read back as 12.3.
     */
    public static final String HEAT_KEY = "dragon_heat";
    /**
     * Set to 1 while a Dragon that hit full heat must vent; setHeat removes the key instead of
     * writing 0, and readers treat a missing key as 0.
     */
    public static final String VENTING = "dragon_venting";

    /** The glide modifier, held while the wings are not spent. */
    private static final Identifier WINGS = KinA.id("dragon_wings");

    /** The minor-negative gossip a villager holds against a Dragon. */
    static final int GRUDGE = 25;

    /**
     * Both registers take effect only once registerMod hands them the mod bus.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");
    private static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "melnevex_adventure");

    /** Played when a breath begins. */
    public static final DeferredHolder<SoundEvent, SoundEvent> RUMBLE = SOUNDS.register("species.dragon.rumble",
            () -> SoundEvent.createVariableRangeEvent(KinB.id("species.dragon.rumble")));

    /** Three tiers of hoard bonus; the value shown is the last count. */
    public static final DeferredHolder<ConditionKind, ConditionKind> HOARD =
            KINDS.register("hoard", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
                    .stages(3)
                    .accent(0xFFE8B84A)
                    .item(KinA.mc("gold_ingot"))
                    .modifier(Attributes.MAX_HEALTH, "hoard", AttributeModifier.Operation.ADD_VALUE,
                            (s, m) -> DragonMath.HEALTH_PER_TIER * s)
                    .modifier(Attributes.ARMOR, "hoard", AttributeModifier.Operation.ADD_VALUE,
                            (s, m) -> DragonMath.ARMOR_PER_TIER * s)
                    .modifier(Attributes.ATTACK_DAMAGE, "hoard",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> DragonMath.DAMAGE_PER_TIER * s)
                    .build());

    /** Breath heat, 0-100; stage 2 while venting slows the Dragon. */
    public static final DeferredHolder<ConditionKind, ConditionKind> HEAT =
            KINDS.register("dragon_heat", () -> ConditionKind.builder(Polarity.NEUTRAL, Family.AFFLICTION)
                    .stages(2)
                    .accent(0xFFD4402A)
                    .item(KinA.mc("blaze_powder"))
                    .modifier(Attributes.MOVEMENT_SPEED, "venting",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> s >= 2 ? -0.10 : 0.0)
                    .cure(Component.translatable("condition.melnevex_adventure.dragon_heat.cure"))
                    .build());

    /** Mid-breath, per player. Not persisted. */
    private static final Set<UUID> BREATHING = new HashSet<>();

    /** Who has spent their wings, until they land or swim. Not persisted. */
    private static final Set<UUID> SPENT = new HashSet<>();

    /** How long each Dragon has been gliding, in ticks, since last on the ground or in water. Not persisted. */
    private static final Map<UUID, Integer> GLIDE = new HashMap<>();

    @Override
    public void registerMod(IEventBus modBus) {
        KINDS.register(modBus);
        SOUNDS.register(modBus);
        DragonGameTests.install(modBus);
    }

    @Override
    public void registerGame() {
        // tick runs after each player tick and drives the breath, cooling, fire clearing and
        // wings.
        NeoForge.EVENT_BUS.addListener(Dragon::tick);
        NeoForge.EVENT_BUS.addListener(Dragon::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(Dragon::onSleep);
        NeoForge.EVENT_BUS.addListener(Dragon::onInteract);
        // The static collections hold no saved data, so a leaving player's entries are dropped at
        // once.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> forgetTransient(e.getEntity().getUUID()));
        // Static fields outlive a server run, so all three collections are emptied when it stops
        // rather than carrying UUID entries into the next world.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            BREATHING.clear();
            SPENT.clear();
            GLIDE.clear();
        });

        Conditions.registerProvider(new ConditionProvider() {
            @Override
            public Identifier id() {
                return KinA.id("dragon");
            }

            @Override
            public void collect(ServerPlayer player, Sink out) {
                // Non-Dragons get no entries from this provider.
                if (!SpeciesData.is(player, Species.DRAGON)) return;
                SpeciesState state = SpeciesData.state(player);
                // The tier is the one stored by the last allowed sleep; HOARD declares three
                // stages, matching tiers 1 to 3, and at 0 no hoard entry is put.
                int tier = state.getInt(HOARD_TIER, 0);
                if (tier > 0) {
                    // The hoard passes -1f where the heat entry passes its fraction of full heat;
                    // the returned condition is then put again with the stored hoard value
                    // attached as its magnitude.
                    Condition c = out.put(HOARD.getId(), tier, -1f,
                            Component.translatable("condition.melnevex_adventure.hoard.until"),
                            KinA.origin(HOARD.getId(), Species.DRAGON, "passive", player));
                    out.put(c.withMagnitude(
                            Component.translatable("condition.melnevex_adventure.hoard.value", state.getLong(HOARD_VALUE, 0))));
                }
                // Zero heat gives no entry, so the heat condition drops out once cooling reaches
                // 0.
                float heat = heat(player);
                if (heat > 0) {
                    boolean venting = state.getInt(VENTING, 0) > 0;
                    // Stage 2 while venting brings in the HEAT kind's 10% slowdown; the third
                    // value is heat as a fraction, e.g. 37.6 rounds to 38 and is passed as 0.38.
                    out.put(HEAT.getId(), venting ? 2 : 1, Math.round(heat) / 100f,
                            Component.translatable("condition.melnevex_adventure.dragon_heat.until"),
                            KinA.origin(HEAT.getId(), Species.DRAGON, "skill", player));
                }
            }
        });
    }

    @Override
    public boolean skill(ServerPlayer player, Phase phase) {
        // Release ends the breath and returns whether the player had been breathing; pressing
        // again after an overheat returns false here.
        if (phase == Phase.RELEASE) return BREATHING.remove(player.getUUID());
        // While venting, breath is refused until heat is back to 0; otherwise it is refused only
        // at full heat.
        if (!DragonMath.mayBreathe(heat(player), SpeciesData.state(player).getInt(VENTING, 0) > 0)) {
            player.sendOverlayMessage(KinB.say("dragon.venting"));
            return false;
        }
        // Pressing only marks the player, and tick fires the puffs, so breath continues until
        // release or overheat.
        BREATHING.add(player.getUUID());
        player.level().playSound(null, player.blockPosition(), RUMBLE.get(), SoundSource.PLAYERS, 1f, 1.1f);
        // A started breath returns false, the same as a refusal; only a release can return true.
        return false;
    }

    /** The heat, 0-100. */
    public static float heat(ServerPlayer player) {
        // A missing key reads as 0 heat.
        return SpeciesData.state(player).getInt(HEAT_KEY, 0) / 10f;
    }

    static void setHeat(ServerPlayer player, float heat, boolean venting) {
        // Heat and the venting flag are written together in one edit.
        KinB.edit(player, tag -> {
            tag.putInt(HEAT_KEY, Math.round(heat * 10));
            if (venting) tag.putInt(VENTING, 1);
            else tag.remove(VENTING);
        });
    }

    /** One puff of the breath down the line of sight; returns how many it hit. */
    static int puff(ServerPlayer player) {
        var level = player.level();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        int caught = 0;
        // The box grown 6 blocks around the player is a coarse first cut that the checks below
        // narrow to the cone; armor stands, dead entities and anything Allegiance forbids are
        // excluded.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(6),
                e -> e != player && e.isAlive() && !(e instanceof ArmorStand)
                        && Allegiance.mayTarget(player, e))) {
            // Aims from the player's eyes to the target's mid-height.
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye);
            double dist = to.length();
            // The near-zero check guards the division on the next line.
            if (dist > DragonMath.BREATH_RANGE || dist < 0.001) continue;
            // The unit direction's dot product with the look vector must reach 0.85, a cone of
            // about 32 degrees either side of the aim; a target dead ahead scores 1.
            if (to.scale(1 / dist).dot(look) < DragonMath.BREATH_COS) continue;
            // Walls stop the breath even inside the cone.
            if (!player.hasLineOfSight(e)) continue;
            // Each target hit takes 2 damage as a player attack and burns for 4 seconds.
            e.hurtServer(level, player.damageSources().playerAttack(player), DragonMath.BREATH_DAMAGE);
            e.igniteForSeconds(DragonMath.BREATH_FIRE_SECONDS);
            caught++;
        }
        // The visible cone, thin at the mouth and wide by the end of its reach.
        for (int i = 1; i <= (int) DragonMath.BREATH_RANGE; i++) {
            // Six points one block apart, with spread growing 0.1 per block: 0.1 at the mouth, 0.6
            // at range 6.
            Vec3 p = eye.add(look.scale(i));
            level.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 3, 0.1 * i, 0.1 * i, 0.1 * i, 0.02);
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.5f, 0.7f);

        // Heat rises by 8 whether or not anything was hit, capped at 100: from 0, twelve puffs
        // give 96 and the thirteenth reaches 100, about 65 ticks of breath at one puff per 5
        // ticks.
        float heat = DragonMath.puff(heat(player));
        boolean full = heat >= DragonMath.HEAT_MAX;
        // Reaching 100 sets venting, after which mayBreathe refuses until cooling brings heat back
        // to 0.
        setHeat(player, heat, full);
        if (full) {
            // Dropping the mark stops tick from puffing and lets cooling start there.
            BREATHING.remove(player.getUUID());
            player.sendOverlayMessage(KinB.say("dragon.overheat"));
        }
        return caught;
    }

    // -------------------------------------------------------------------------------- hoard

    private static void onSleep(CanPlayerSleepEvent event) {
        ServerPlayer player = event.getEntity();
        // Only a sleep with no problem found recounts the hoard.
        if (event.getProblem() != null || !SpeciesData.is(player, Species.DRAGON)) return;
        // Value and tier are recomputed from scratch and replace the stored ones, so removing
        // items lowers the tier at the next allowed sleep.
        long value = count(player.level(), event.getPos());
        int tier = DragonMath.tier(value);
        KinB.edit(player, tag -> {
            tag.putLong(HOARD_VALUE, value);
            tag.putInt(HOARD_TIER, tier);
        });
        player.sendOverlayMessage(KinB.say("dragon.hoard", value, tier));
    }

    /** Everything tagged, in the containers near the bed. Items nested inside other items are not counted. */
    static long count(ServerLevel level, BlockPos bed) {
        // Each stack counts once, at the first matching tag in riches, treasure, trinkets order,
        // so an item carrying several tags takes the highest.
        long t = 0, tr = 0, r = 0;
        int reach = DragonMath.HOARD_RANGE;
        // A cube 8 blocks out each way from the bed, 17 × 17 × 17 = 4913 positions.
        for (BlockPos pos : BlockPos.betweenClosed(bed.offset(-reach, -reach, -reach), bed.offset(reach, reach, reach))) {
            // Unloaded positions are skipped rather than loaded.
            if (!level.isLoaded(pos)) continue;
            // Only block entities that are Containers are read.
            if (!(level.getBlockEntity(pos) instanceof Container box)) continue;
            for (int i = 0; i < box.getContainerSize(); i++) {
                ItemStack stack = box.getItem(i);
                if (stack.isEmpty()) continue;
                if (stack.is(RICHES)) r += stack.getCount();
                else if (stack.is(TREASURE)) tr += stack.getCount();
                else if (stack.is(TRINKETS)) t += stack.getCount();
            }
        }
        // Worth is 1 per trinket, 9 per treasure and 81 per riches: 6 treasure and 1 riches give
        // 54 + 81 = 135, which is tier 1 since tiers start at 50, 250 and 1000.
        return DragonMath.hoardValue(t, tr, r);
    }

    // -------------------------------------------------------------------------------- tick

    private static void tick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.DRAGON)) return;
        UUID id = player.getUUID();
        var level = player.level();
        long now = level.getGameTime();

        // Puffs fall on game ticks divisible by 5, the same ticks for every breathing Dragon.
        if (BREATHING.contains(id) && now % DragonMath.BREATH_EVERY == 0) puff(player);

        // Adding the entity id puts each player's once-a-second work on a different tick of the
        // second.
        if ((now + player.getId()) % 20 == 0) {
            // Heat does not fall while breathing.
            if (!BREATHING.contains(id)) {
                float heat = heat(player);
                if (heat > 0) {
                    boolean wet = player.isInWaterOrRain();
                    // Cooling removes 8 a second, or 25 in water or rain: from full heat that is
                    // 13 seconds dry or 4 wet.
                    float cooled = DragonMath.cool(heat, wet);
                    // Venting is kept only while heat stays above 0, and this step never sets it
                    // on a Dragon that was not venting.
                    boolean venting = SpeciesData.state(player).getInt(VENTING, 0) > 0
                            && cooled > 0;
                    setHeat(player, cooled, venting);
                    if (wet) level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getEyeY(),
                            player.getZ(), 3, 0.2, 0.2, 0.2, 0.02);
                }
            }
            // Once a second, any burning outside lava is put out.
            if (player.isOnFire() && !player.isInLava()) player.clearFire();
        }
        // Wings run every tick for every Dragon, breathing or not.
        wings(player);
    }

    /**
     * The Wings: a Dragon may glide until it has spent {@code GLIDE_TICKS} ticks aloft in one
     * flight; then the wings fold and stay folded until it lands or enters water.
     */
    static void wings(ServerPlayer player) {
        UUID id = player.getUUID();
        // Grounded or swimming resets the glide: the stamina does not tick through a swim.
        if (player.onGround() || player.isInWater()) {
            // Only ground or water contact resets the glide; rain does not, unlike cooling.
            GLIDE.remove(id);
            SPENT.remove(id); // the wings return on landing or in water
        } else if (player.isFallFlying()) {
            // The count grows only while fall-flying but is kept between glides in the air, so the
            // 100-tick budget covers every glide until touching down.
            int aloft = GLIDE.merge(id, 1, Integer::sum);
            // Tick 101 aloft spends the wings.
            if (aloft > DragonMath.GLIDE_TICKS) {
                SPENT.add(id);
                player.stopFallFlying();
                player.sendOverlayMessage(KinB.say("dragon.wings_spent"));
            }
        }
        // The glide modifier is set each tick from SPENT, so it returns on the first tick after
        // landing clears it.
        KinB.toggle(player, NeoForgeMod.GLIDING_FLIGHT, WINGS, 1.0,
                AttributeModifier.Operation.ADD_VALUE, !SPENT.contains(id));
    }

    // -------------------------------------------------------------------------------- fire

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.DRAGON)) return;
        // Only fire-tagged damage is touched: lava is halved, e.g. 4 becomes 2, and every other
        // fire source is cancelled.
        if (!event.getSource().is(DamageTypeTags.IS_FIRE)) return;
        if (event.getSource().is(DamageTypes.LAVA)) event.setAmount(event.getAmount() * 0.5f);
        else event.setCanceled(true); // every other fire damage is ignored
    }

    private static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof Villager villager)) return;
        if (!SpeciesData.is(player, Species.DRAGON)) return;
        // Any interaction with a villager refreshes the grudge.
        grudge(villager, player.getUUID());
    }

    /** Tops the villager's minor-negative gossip about the Dragon up to {@code GRUDGE}, never deeper. */
    static void grudge(Villager villager, UUID dragon) {
        int now = villager.getGossips().getReputation(dragon, t -> t == GossipType.MINOR_NEGATIVE);
        // Adds only the shortfall: a reputation of -10 gives an add of 15, which lands at -25, and
        // at -25 or lower nothing is added, so repeat calls do not deepen it.
        if (now > -GRUDGE) villager.getGossips().add(dragon, GossipType.MINOR_NEGATIVE, GRUDGE + now);
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Undoes everything the kit holds: transient entries, the wing modifier, all four state
        // keys and both conditions.
        forgetTransient(player.getUUID());
        KinB.toggle(player, NeoForgeMod.GLIDING_FLIGHT, WINGS, 1.0, AttributeModifier.Operation.ADD_VALUE, false);
        KinB.clear(player, HOARD_VALUE, HOARD_TIER, HEAT_KEY, VENTING);
        Conditions.end(player, HOARD.getId(), EndReason.REMOVED);
        Conditions.end(player, HEAT.getId(), EndReason.REMOVED);
    }

    private static void forgetTransient(UUID id) {
        BREATHING.remove(id);
        SPENT.remove(id);
        GLIDE.remove(id);
    }

    private Dragon() {
    }
}
