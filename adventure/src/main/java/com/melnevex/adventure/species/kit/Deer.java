package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.item.AdventureItems;
import com.melnevex.adventure.net.AdventureNetwork;
import com.melnevex.adventure.species.KitMessages;
import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.time.LocalTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Deer kit: a rack that follows the local season (velvet, hard, shed), extra gore damage on
 * melee hits, and ear marks on mobs that start targeting the deer.
 *
 *   - Passive (`registerGame`). Rack tracking, gore, ear marks, and a 1.15 visibility modifier.
 *   - Skill. Startle: `GLOWING` on hostile or hunting mobs within 32 blocks, plus speed for the deer
 *     and its allies within 16.
 *   - Upkeep (`onWake`/`onForget`). Records the current rack on wake; clears state and conditions on forget.
 *
 * Pure rules live in `DeerMath`; this class owns entity and packet effects.
 */
public final class Deer implements SpeciesKit {

    public static final Deer KIT = new Deer();
    public static final String RACK = "deer_rack";
    public static final String EARS_FX = "deer_ears";

    static final int SHED_COUNT = 2;
    static final int SHED_ACCENT = -2570328;
    static final int RUT_ACCENT = -4893394;

    private static final DeferredRegister<ConditionKind> KINDS =
        DeferredRegister.create(ConditionKinds.KEY, "melnevex_adventure");

    /** Boon × ward: the new rack coming in. */
    public static final DeferredHolder<ConditionKind, ConditionKind> VELVET =
        KINDS.register("velvet", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
            .stages(3)
            .accent(Species.DEER.color())
            .item(KinA.mc("rabbit_hide"))
            .build());

    /** Boon × ward: a fully grown rack. */
    public static final DeferredHolder<ConditionKind, ConditionKind> RUT =
        KINDS.register("rut", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
            .accent(RUT_ACCENT)
            .item(KinA.id("shed_antler"))
            .build());

    /** Boon × ward: just shed, lighter on the hoof. */
    public static final DeferredHolder<ConditionKind, ConditionKind> SHED =
        KINDS.register("shed", () -> ConditionKind.builder(Polarity.BOON, Family.WARD)
            .accent(SHED_ACCENT)
            .item(KinA.mc("feather"))
            .modifier(Attributes.MOVEMENT_SPEED, "light", AttributeModifier.Operation.ADD_MULTIPLIED_BASE,
                (s, n) -> 0.1)
            .build());

    /** Queued gore knockback; the throw fires a tick later, after the hit resolves. */
    private record Throw(LivingEntity target, Vec3 from) {}

    /**
     * This queue is shared by every deer player. It is filled during damage events and emptied
     * once per server tick.
     */
    private static final List<Throw> THROWS = new ArrayList<>();

    /** Per deer player: mob ids recently heard, with the tick they were heard. */
    private static final Map<ServerPlayer, Map<Integer, Long>> HEARD = new WeakHashMap<>();
    /** Per deer player: attack strength read when the last attack began, before the ticker resets. */
    private static final Map<ServerPlayer, Float> CHARGE = new WeakHashMap<>();
    /** Ticks before the ears forget and will give again. */
    private static final long EAR_MEMORY = 200L;

    private Deer() {}

    @Override
    public void registerMod(IEventBus modBus) {
        KINDS.register(modBus);
        DeerGameTests.install(modBus);
    }

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Deer::onTick);
        NeoForge.EVENT_BUS.addListener(Deer::onAttack);
        NeoForge.EVENT_BUS.addListener(Deer::onIncomingDamage);
        NeoForge.EVENT_BUS.addListener(Deer::onServerTick);
        // Registered at lowest priority so the listener runs after the others. It can then see
        // whether any of them cancelled the retarget, which the check below honours.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, Deer::onChangeTarget);
        NeoForge.EVENT_BUS.addListener(Deer::onVisibility);
        Conditions.registerProvider(new Provider());
    }

    @Override
    public boolean skill(ServerPlayer player, Phase phase) {
        if (phase != Phase.PRESS) return false;
        ServerLevel level = player.level();
        Vec3 at = player.position();
        double r = 32.0;
        // Distances are compared squared (32² = 1024) so no square root is needed. The inflated
        // bounding box is a cube, so this filter trims its corners to a sphere.
        double r2 = r * r;

        // Mark every hostile or hunting mob in range with a glow.
        int marked = 0;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(r),
            m -> m.isAlive() && m.distanceToSqr(player) <= r2 && (m instanceof Enemy || KinA.hunting(m, player))
                && Allegiance.mayTarget(player, m))) {
            // Glowing lasts 200 ticks at amplifier 0, with the ambient flag and particles both
            // off. The deer player is passed as the effect's source.
            mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 200, 0, false, false), player);
            marked++;
        }

        // Speed up the deer itself and its allies nearby.
        for (LivingEntity ally : level.getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(16.0),
            e -> e.isAlive() && e.distanceToSqr(player) <= 256.0 && (e == player || Allegiance.allied(player, e)))) {
            // Speed lasts 80 ticks at amplifier 1.
            ally.addEffect(new MobEffectInstance(MobEffects.SPEED, 80, 1), player);
        }

        // A puff behind the player, plus dust from the block underfoot.
        Vec3 back = Vec3.directionFromRotation(0, player.getYRot()).scale(-0.45);
        level.sendParticles(ParticleTypes.CLOUD, at.x + back.x, at.y + 0.85, at.z + back.z, 8, 0.08, 0.12, 0.08, 0.02);
        BlockState ground = level.getBlockState(player.blockPosition().below());
        // Dust is skipped over air because there is no block to take particles from.
        if (!ground.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground), at.x, at.y + 0.05, at.z,
                18, 0.3, 0.02, 0.3, 0.1);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.HORSE_BREATHE, SoundSource.PLAYERS, 1.2F, 1.45F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.HORSE_LAND, SoundSource.PLAYERS, 0.8F, 1.3F);
        // The stored deadline is 200 ticks after now, the same length as the glow.
        long _activeUntil = level.getGameTime() + 200L;
        KinB.edit(player, tag -> tag.putLong("skill_active_until", _activeUntil));

        // With no mobs marked, the message carries the search radius, here 32.
        player.sendOverlayMessage(marked > 0 ? KinB.say("deer.alarm", marked) : KinB.say("deer.alarm.none", (int) r));
        return true;
    }

    @Override
    public void onWake(ServerPlayer player) {
        DeerMath.Rack now = rack(player.level(), player.getX(), player.getZ());
        KinB.edit(player, tag -> tag.putInt("deer_rack", now.ordinal()));
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Clears both stored keys and ends all three rack conditions, whichever one is currently
        // active.
        KinB.clear(player, "deer_rack", "skill_active_until");
        Conditions.end(player, VELVET.getId(), EndReason.REMOVED);
        Conditions.end(player, RUT.getId(), EndReason.REMOVED);
        Conditions.end(player, SHED.getId(), EndReason.REMOVED);
        HEARD.remove(player);
    }

    // ---- time ----

    /** The rack for the local season at this position. */
    public static DeerMath.Rack rack(Level level, double x, double z) {
        return DeerMath.rack(LocalTime.season(level, x, z), LocalTime.seasonProgress(level, x, z),
            LocalTime.day(level, x));
    }

    /** The rack last stored for this deer, falling back to the current one. */
    public static DeerMath.Rack lastRack(ServerPlayer player) {
        // A stored ordinal of -1 or one out of range falls back to the rack at the player's
        // current position.
        return DeerMath.Rack.byOrdinal(SpeciesData.state(player).getInt("deer_rack", -1),
            rack(player.level(), player.getX(), player.getZ()));
    }

    // ---- rack updates ----

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.DEER) || !player.isAlive()) return;
        // Each player runs on a different tick because the player's entity id offsets the game
        // time, so the check happens once every 20 ticks per player and deer are not all updated
        // on the same tick.
        if ((player.level().getGameTime() + player.getId()) % 20L != 0L) return;

        update(player, rack(player.level(), player.getX(), player.getZ()));
    }

    /** Move the rack to `now`, announcing velvet, the rut, or the shed. Idempotent on a same
     *  rack; the transition message fires once, in whichever direction time runs. */
    static void update(ServerPlayer player, DeerMath.Rack now) {
        // A missing key reads as -1, which `update` treats as "no rack recorded yet".
        int stored = SpeciesData.state(player).getInt("deer_rack", -1);
        if (stored == now.ordinal()) return;
        // The new rack is stored before the early return below, so the first reading after wake is
        // kept without any announcement.
        KinB.edit(player, tag -> tag.putInt("deer_rack", now.ordinal()));
        if (stored < 0) return; // first reading after wake: announce nothing.

        // A stored ordinal that is out of range falls back to `now`. The transition then looks
        // like no change, and nothing is announced.
        DeerMath.Rack before = DeerMath.Rack.byOrdinal(stored, now);
        // The shed check comes first, so a transition that sheds never also shows the rut or
        // velvet message.
        if (DeerMath.sheds(before, now)) {
            shed(player);
        } else if (now == DeerMath.Rack.HARD) {
            ServerLevel level = player.level();
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.WOOL.pick(DyeColor.BROWN).defaultBlockState()),
                player.getX(), player.getEyeY() + 0.4, player.getZ(), 12, 0.25, 0.15, 0.25, 0.05);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.HORSE_ANGRY, SoundSource.PLAYERS, 0.9F, 0.6F);
            player.sendOverlayMessage(KinB.say("deer.rut"));
        } else if (now.velvet() && !before.velvet()) {
            player.sendOverlayMessage(KinB.say("deer.velvet"));
        }
    }

    /** Throw the rack: drop two antlers, one to each side of the head. */
    static void shed(ServerPlayer player) {
        ServerLevel level = player.level();
        double y = player.getEyeY() + 0.3;
        for (int side = -1; side <= 1; side += 2) {
            // Turning the yaw by +90 and -90 degrees throws one antler out to each side at a
            // sideways speed of 0.12.
            Vec3 out = Vec3.directionFromRotation(0, player.getYRot() + 90 * side).scale(0.12);
            ItemEntity antler = new ItemEntity(level, player.getX(), y, player.getZ(),
                new ItemStack(AdventureItems.SHED_ANTLER.get(), 1), out.x, 0.18, out.z);
            // The default pickup delay keeps the player from collecting the antlers the moment
            // they spawn.
            antler.setDefaultPickUpDelay();
            level.addFreshEntity(antler);
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.GOAT_HORN_BREAK, SoundSource.PLAYERS, 1.0F, 1.15F);
        player.sendOverlayMessage(KinB.say("deer.shed"));
    }

    // ---- gore ----

    private static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) CHARGE.put(player, player.getAttackStrengthScale(0.5F));
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        // Requiring the direct entity to be the player limits gore to hits the player deals in
        // person. The damage type must also be a player attack.
        if (!(source.getEntity() instanceof ServerPlayer player) || source.getDirectEntity() != player
            || !source.is(DamageTypes.PLAYER_ATTACK) || !SpeciesData.is(player, Species.DEER)) return;

        // The attack strength scale is sampled at half a partial tick when the attack began.
        // `DeerMath.gores` decides whether this charge is enough.
        Float charge = CHARGE.get(player);
        float strength = charge != null ? charge : player.getAttackStrengthScale(0.5F);
        float gore = gore(player, event.getEntity(), player.isSprinting(), strength);
        if (gore > 0) event.setAmount(event.getAmount() + gore);
    }

    /** Extra damage from the stored rack; a hard rack also queues a throw. See DeerMath for when a hit gores. */
    static float gore(ServerPlayer player, LivingEntity target, boolean sprinting, float attackStrength) {
        if (!DeerMath.gores(sprinting, attackStrength)) return 0.0F;
        DeerMath.Rack rack = lastRack(player);
        float gore = DeerMath.gore(rack);

        // Hard antler throws: queued for the next server tick, pushing away from where the attacker stood.
        if (rack == DeerMath.Rack.HARD) {
            ServerLevel level = player.level();
            // The throw is queued instead of applied now because the hit is still being resolved.
            // `onServerTick` applies it afterwards, pushing away from where the attacker stood
            // when the hit landed.
            THROWS.add(new Throw(target, player.position()));
            level.sendParticles(ParticleTypes.CRIT, target.getX(), target.getY(0.6), target.getZ(),
                10, 0.3, 0.3, 0.3, 0.3);
            level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.GOAT_RAM_IMPACT, SoundSource.PLAYERS, 0.9F, 1.25F);
        }
        return gore;
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        if (THROWS.isEmpty()) return;
        // The loop walks a copy of the list, so changes to the queue while throws run cannot
        // disturb it. Targets that died in the meantime are skipped.
        for (Throw t : List.copyOf(THROWS)) {
            if (t.target().isAlive()) KinA.throwBack(t.target(), t.from(), 1.1, 0.35);
        }
        THROWS.clear();
    }

    // ---- the ears ----

    private static void onChangeTarget(LivingChangeTargetEvent event) {
        // Only a retarget onto a deer player matters. A cancelled event gives no ear mark.
        if (event.isCanceled() || !(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) return;
        if (!(event.getEntity() instanceof Mob mob) || !SpeciesData.is(player, Species.DEER)) return;
        // Only non-hunting mobs within 24 blocks get an ear mark, sent to clients that have the channel.
        if (KinA.hunting(mob, player) || mob.distanceToSqr(player) > 24.0 * 24.0) return;

        if (!hear(player, mob.getId(), player.level().getGameTime())) return;
        // The effect is sent only to clients that have the kit effect channel. A player without a
        // connection is skipped.
        if (player.connection != null && player.connection.hasChannel(AdventureNetwork.KitFx.TYPE)) {
            // The mob's position is sent as the raw long bits of each double: x, mid-body y, and
            // z.
            KitMessages.fx(player, EARS_FX, mob.getId(), List.of(
                Double.doubleToLongBits(mob.getX()), Double.doubleToLongBits(mob.getY(0.5)), Double.doubleToLongBits(mob.getZ())));
        }
    }

    /** Has this mob not been heard recently, so the ears may mark it again? Entries expire on their
     *  own: one mark per EAR_MEMORY ticks, and a second ping inside that window does not restart the clock. */
    static boolean hear(ServerPlayer player, int id, long now) {
        Map<Integer, Long> heard = HEARD.computeIfAbsent(player, p -> new HashMap<>());
        // Expired entries are pruned before the lookup. For example, a mob heard at tick 100 is
        // refused at tick 299 (a gap of 199). At tick 300 the gap is 200, which reaches
        // `EAR_MEMORY`, so the entry is removed and the mob may be marked again.
        heard.values().removeIf(at -> now - at >= EAR_MEMORY);
        if (heard.containsKey(id)) return false;
        // The time is stored only when the mob is new. A repeat ping inside the window returns
        // before this line, so it never extends the window.
        heard.put(id, now);
        return true;
    }

    private static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && SpeciesData.is(player, Species.DEER)) {
            // A visibility factor of 1.15 makes a deer player easier to notice, at 115% of normal.
            event.modifyVisibility(1.15);
        }
    }

    // ---- HUD ----

    private static final class Provider implements ConditionProvider {

        private static final Identifier ID = KinA.id("deer");

        @Override
        public Identifier id() {
            return ID;
        }

        @Override
        public void collect(ServerPlayer player, ConditionProvider.Sink out) {
            if (!SpeciesData.is(player, Species.DEER)) return;

            DeerMath.Rack rack = lastRack(player);
            // A null season means the position has no seasonal year. The meter is then -1 and the
            // `.until.moon` text key is used.
            boolean year = LocalTime.season(player.level(), player.getX(), player.getZ()) != null;
            float meter = year ? (float) LocalTime.seasonProgress(player.level(), player.getX(), player.getZ()) : -1.0F;
            Identifier kind = rack == DeerMath.Rack.SHED ? SHED.getId()
                : rack == DeerMath.Rack.HARD ? RUT.getId() : VELVET.getId();
            // Velvet stages follow the tine count. The rut and shed conditions always use stage 1.
            int stage = rack.velvet() ? rack.tines() : 1;
            String name = kind.getPath();
            Component until = Component.translatable("condition.melnevex_adventure." + name + (year ? ".until" : ".until.moon"));
            Condition c = out.put(kind, stage, meter, until, KinA.origin(kind, Species.DEER, "passive", player));
            // The first put creates the condition. This second put replaces it with a copy that
            // carries the magnitude line.
            out.put(c.withMagnitude(rack == DeerMath.Rack.SHED
                ? Component.translatable("condition.melnevex_adventure.shed.speed", Math.round(10.0))
                : Component.translatable("condition.melnevex_adventure.gore", Math.round(DeerMath.gore(rack)))));
        }
    }
}
