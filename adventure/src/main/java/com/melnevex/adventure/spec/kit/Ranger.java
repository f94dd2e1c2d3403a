package com.melnevex.adventure.spec.kit;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.spec.SpecConditions;
import com.melnevex.adventure.spec.SpecKit;
import com.melnevex.adventure.spec.SpecMath;
import com.melnevex.adventure.spec.Specialization;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/** Ranger: struck targets are marked, headshots land harder, arrows may be retrieved,
 *  and the Volley technique splits one loosed arrow into a fan. */
public final class Ranger implements SpecKit {
    public static final Ranger KIT = new Ranger();
    public static final float MARK_BONUS = 1.15F;
    public static final float HEADSHOT_BONUS = 1.5F;
    public static final float RETRIEVAL = 0.5F;

    private Ranger() {}

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Ranger::onHurt);
        NeoForge.EVENT_BUS.addListener(Ranger::onIncoming);
        NeoForge.EVENT_BUS.addListener(Ranger::onJoin);
        NeoForge.EVENT_BUS.addListener(Ranger::tick);
        // Splits still queued when the server stops would hold levels and players from a dead
        // world, so the queue is emptied here.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> SPLITS.clear());
    }

    @Override
    public void onForget(ServerPlayer player) {
        // Forgetting the specialization also disarms a pending Volley, so a stale charge cannot
        // split a later arrow.
        Conditions.end(player, SpecConditions.VOLLEY.getId(), EndReason.REMOVED);
    }

    private static boolean ranger(ServerPlayer player) {
        return SpeciesData.state(player).specOrNull() == Specialization.RANGER;
    }

    /** A target struck by the ranger's projectile is marked (vanilla Glowing plus a
     *  condition naming the marksman). From tier 1 an arrow hit may also be retrieved. */
    private static void onHurt(LivingDamageEvent.Post event) {
        // Only projectile hits that dealt damage count.
        if (event.getInflictedDamage() <= 0 || !(event.getSource().getDirectEntity() instanceof Projectile shot)) {
            return;
        }
        LivingEntity hurt = event.getEntity();
        // The attacker must be the ranger player, and hitting oneself never marks or retrieves.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)
                || hurt == player || !ranger(player)) {
            return;
        }
        int tier = Specialization.RANGER.tier(RpgData.rpg(player));
        // Only a survivor is marked; a killing blow still rolls for retrieval below.
        if (hurt.isAlive()) {
            mark(player, hurt, tier);
        }
        if (tier >= 1 && shot instanceof AbstractArrow arrow) {
            retrieve(player, arrow);
        }
    }

    /** The retrieval roll: a pickup-allowed arrow has a chance to be recovered into the
     *  shooter's inventory. Volley arrows and arrows that cannot be picked up are skipped. */
    static void retrieve(ServerPlayer player, AbstractArrow arrow) {
        // Roll passes with chance RETRIEVAL, so at 0.5 about one hit arrow in two comes back.
        // Volley arrows are excluded by tag as well as by their creative-only pickup.
        if (arrow.pickup != AbstractArrow.Pickup.ALLOWED
                || arrow.entityTags().contains(VOLLEY_TAG)
                || player.getRandom().nextFloat() >= RETRIEVAL) {
            return;
        }
        // One arrow per hit, whatever count the origin stack carries.
        ItemStack back = arrow.getPickupItemStackOrigin().copyWithCount(1);
        if (back.isEmpty()) {
            return;
        }
        // A full inventory drops the arrow at the player instead.
        player.getInventory().placeItemBackInInventory(back, Prediction.SERVER_ONLY);
    }

    /** Mark {@code target} for {@code player}: the glow effect, plus a condition naming the
     *  marksman that the hit bonus reads back. Both last 300 ticks, 600 from tier 2. */
    public static void mark(ServerPlayer player, LivingEntity target, int tier) {
        // Tier 0 and 1 give 300 ticks, tier 2 and up give 600; the glow and the condition share
        // this length so they lapse together.
        int ticks = tier >= 2 ? 600 : 300;
        Origin origin = Origin.player(player, target);
        Conditions.addEffect(target, new MobEffectInstance(MobEffects.GLOWING, ticks, 0, false, false), origin);
        CompoundTag data = new CompoundTag();
        // The marksman is stored as a UUID string, so only the player who marked the target gets
        // the bonus.
        data.putString("by", player.getUUID().toString());
        Condition c = Conditions.create(SpecConditions.QUARRY_MARK.get(), 1, ticks, origin,
                target.level().getGameTime()).withData(data);
        Conditions.apply(target, c);
    }

    /** Whether {@code player} holds a live mark on {@code target}. */
    public static boolean markedBy(LivingEntity target, ServerPlayer player) {
        // A mark that has outlived its ticks but not yet been removed is treated as absent; a
        // missing "by" reads as empty and never matches.
        return Conditions.get(target, SpecConditions.QUARRY_MARK.getId())
                .filter(c -> !c.expired(target.level().getGameTime()))
                .map(c -> c.data().getStringOr("by", "").equals(player.getUUID().toString()))
                .orElse(false);
    }

    /** A marked foe takes more from the marksman who marked it, and a projectile headshot
     *  lands harder by half again. Both apply in the Incoming phase. */
    private static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof ServerPlayer player) || !ranger(player)) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == player) {
            return;
        }
        // The two bonuses multiply: a marked headshot deals 1.15 × 1.5 = 1.725 times the incoming
        // amount.
        if (markedBy(target, player)) {
            event.setAmount(event.getAmount() * MARK_BONUS);
        }
        if (event.getSource().getDirectEntity() instanceof Projectile shot && headshot(shot, target)) {
            event.setAmount(event.getAmount() * HEADSHOT_BONUS);
            ServerLevel level = player.level();
            level.sendParticles(ParticleTypes.CRIT,
                    target.getX(), target.getEyeY(), target.getZ(), 8, 0.15, 0.1, 0.15, 0.2);
            // The confirmation sound goes only to the shooter, not to players nearby.
            player.connection.send(new ClientboundSoundPacket(Holder.direct(SoundEvents.ARROW_HIT_PLAYER),
                    SoundSource.PLAYERS,
                    player.getX(), player.getY(), player.getZ(), 0.6F, 1.6F, player.getRandom().nextLong()));
        }
    }

    /** Whether {@code shot} strikes {@code target} in the head: the height where the flight
     *  path meets the target's inflated box, or the shot's own height if it misses the box. */
    public static boolean headshot(Projectile shot, LivingEntity target) {
        Vec3 from = shot.position();
        // The path checked is this tick's step only, from the current position to one velocity
        // ahead.
        Vec3 to = from.add(shot.getDeltaMovement());
        // Inflating by 0.3 lets shots grazing the box still count, and a miss falls back to the
        // shot's current height.
        double y = target.getBoundingBox().inflate(0.3).clip(from, to)
                .map(v -> v.y).orElse(shot.getY());
        return SpecMath.headshot(y, target.getY(), target.getEyeY(), target.getBbHeight());
    }

    @Override
    public boolean technique(ServerPlayer player, SpeciesKit.Phase phase, int tier) {
        if (phase != SpeciesKit.Phase.PRESS) {
            return false;
        }
        // While a Volley is already armed, pressing again only repeats the ready message and
        // reports no use.
        if (Conditions.has(player, SpecConditions.VOLLEY.getId())) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.ranger.volley_ready"));
            return false;
        }
        Origin origin = Origin.ability(SpecConditions.VOLLEY.getId(),
                Component.translatable(Specialization.RANGER.langKey() + ".technique"), player);
        Conditions.applyUntil(player, SpecConditions.VOLLEY.get(), 1,
                Component.translatable("condition.melnevex_adventure.volley.until"), origin);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CROSSBOW_LOADING_END, SoundSource.PLAYERS, 1.0F, 1.2F);
        player.sendOverlayMessage(Component.translatable("message.melnevex_adventure.ranger.volley_set",
                tier >= 3 ? 9 : 5));
        return true;
    }

    /** Tag on volley arrows, so the split never feeds itself and they are never retrieved. */
    public static final String VOLLEY_TAG = "melnevex_adventure.volley";

    /** A loosed arrow, recorded when it joins the level and split on the next server tick. */
    private record Split(ServerLevel level, UUID player, boolean spectral,
            ItemStack pickup, @Nullable ItemStack weapon,
            Vec3 pos, Vec3 velocity, boolean crit, int fire, int extras) {}

    private static final List<Split> SPLITS = new ArrayList<>();

    /** Volley: the arrow loosed while armed arrives as a fan, steered off the shot's own
     *  bearing and inheriting its kind, weapon, crit and fire. The extra arrows cannot be
     *  picked up and never split themselves. */
    private static void onJoin(EntityJoinLevelEvent event) {
        // Arrows reloaded from disk were loosed earlier and must not split again.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only plain and spectral arrows split; other arrow kinds pass through untouched.
        if (!(event.getEntity() instanceof AbstractArrow arrow)
                || !(arrow instanceof Arrow) && !(arrow instanceof SpectralArrow)) {
            return;
        }
        if (arrow.entityTags().contains(VOLLEY_TAG)
                || !(arrow.getOwner() instanceof ServerPlayer player)
                || !Conditions.has(player, SpecConditions.VOLLEY.getId()) || !ranger(player)) {
            return;
        }
        Vec3 v = arrow.getDeltaMovement();
        // A near-still arrow (speed below 0.01) gives no bearing to fan from, and leaves the
        // Volley armed.
        if (v.lengthSqr() < 0.0001) {
            return;
        }
        // The charge is spent before the split is queued, so one arming yields exactly one fan.
        Conditions.end(player, SpecConditions.VOLLEY.getId(), EndReason.REMOVED);
        ItemStack weapon = arrow.getWeaponItem();
        int extras = Specialization.RANGER.tier(RpgData.rpg(player)) >= 3
                ? 8 : 4;
        // Stacks are copied now, because the source arrow may change or vanish before the next
        // tick.
        SPLITS.add(new Split(level, player.getUUID(), arrow instanceof SpectralArrow,
                arrow.getPickupItemStackOrigin().copy(),
                weapon == null || weapon.isEmpty() ? null : weapon.copy(),
                arrow.position(), v, arrow.isCritArrow(), arrow.getRemainingFireTicks(), extras));
    }

    private static void tick(ServerTickEvent.Post event) {
        if (SPLITS.isEmpty()) {
            return;
        }
        // Snapshot then clear, so arrows added while spawning are queued for a later tick, not
        // this loop.
        List<Split> due = List.copyOf(SPLITS);
        SPLITS.clear();
        for (Split s : due) {
            ServerPlayer owner = event.getServer().getPlayerList().getPlayer(s.player());
            // A split is dropped if the owner left or changed dimension before the tick.
            if (owner == null || owner.level() != s.level()) {
                continue;
            }
            for (float offset : SpecMath.fan(s.extras())) {
                AbstractArrow extra = s.spectral()
                        ? new SpectralArrow(s.level(), owner, s.pickup().copy(), s.weapon())
                        : new Arrow(s.level(), owner, s.pickup().copy(), s.weapon());
                double[] xz = SpecMath.turn(s.velocity().x, s.velocity().z, offset);
                Vec3 v = new Vec3(xz[0], s.velocity().y, xz[1]);
                // Extras start one step ahead along the original flight, where the source arrow
                // will be.
                extra.setPos(s.pos().add(s.velocity()));
                // Speed is kept from the source and inaccuracy is zero, so the fan is exact.
                extra.shoot(v.x, v.y, v.z, (float) v.length(), 0.0F);
                // Extras can never be picked up in survival.
                extra.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
                extra.setCritArrow(s.crit());
                if (s.fire() > 0) {
                    extra.setRemainingFireTicks(s.fire());
                }
                // The tag keeps onJoin from splitting these extras and retrieve from returning
                // them.
                extra.addTag(VOLLEY_TAG);
                s.level().addFreshEntity(extra);
            }
            s.level().playSound(null, s.pos().x, s.pos().y, s.pos().z,
                    SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 0.8F, 0.8F);
        }
    }
}
