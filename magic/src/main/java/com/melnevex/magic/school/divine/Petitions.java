package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;
import com.melnevex.core.magic.SafeBlink;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

import org.jspecify.annotations.Nullable;

/**
 * Petitions to the powers: four answers, each costing favour and starting a cooldown.
 *
 * <p>The final plea is the side door: when health runs low, a player spends a chance
 * drawn from their favour on being restored.
 */
public final class Petitions
{
    /** Allies within this reach are answered. */
    public static final double REACH = 8;
    /** Reach of turning the dead. */
    public static final double TURN_REACH = 12;
    /** Health restored by mending. */
    public static final float MEND_HEAL = 16;
    /** Nerve restored to players by hearthward. */
    public static final float HEARTH_NERVE = 10;
    /** The final plea opens at or below this health. */
    public static final float PLEA_HEALTH = 6;
    /**
     * Ten minutes at 1200 ticks per minute.
     */
    public static final int HEARTHWARD_TICKS = 1200 * 10;
    public static final int TURNED_TICKS = 200;
    public static final int KNEEL_TICKS = 100;
    /** How long the plea is spent after it was granted, or refused. */
    public static final long PLEA_GRANTED = 24000L * 7;
    /**
     * A refused plea blocks for one day; a granted one, seven days.
     */
    public static final long PLEA_REFUSED = 24000L;

    /** One petition's terms. The shown cost *is* the charged cost. */
    public record Petition(Power power, String id, float cost, Favour.Rung rung, int cooldown)
    {
        public Component title()
        {
            return Component.translatable("petition.melnevex_magic." + id);
        }
    }

    /**
     * Must be listed in Power ordinal order: of() indexes by ordinal, so reordering either side
     * hands out the wrong petition.
     */
    private static final List<Petition> ALL = List.of(
        new Petition(Power.HEARTH, "hearthward", 15, Favour.Rung.KNOWN, 1200 * 10),
        new Petition(Power.HERD, "mend", 15, Favour.Rung.KNOWN, 1200 * 5),
        new Petition(Power.ROAD, "safe_road", 25, Favour.Rung.KEPT, 24000),
        new Petition(Power.REST, "turn_the_dead", 10, Favour.Rung.KNOWN, 1200 * 2)
    );

    public static Petition of(Power power)
    {
        return ALL.get(power.ordinal());
    }

    public static List<Petition> all()
    {
        return ALL;
    }

    /** Why the asking is refused, or {@code null} if it can proceed. */
    public static @Nullable Component whyNot(ServerPlayer player, Power power)
    {
        Petition p = of(power);
        float f = Favour.of(player, power);

        // Any negative favour refuses before the rung check, so disfavour shows its own message.
        if (f < 0)
        {
            return say("disfavour", power.title());
        }

        if (f < p.rung().from())
        {
            return say("rung", power.title(), Component.translatable(p.rung().langKey()), p.title());
        }

        Condition cd = Conditions.get(player, DivineConditions.askedOf(power).getId()).orElse(null);

        if (cd != null)
        {
            // Ticks to seconds rounded up, at least 1: 1 tick left shows 1, 21 shows 2.
            return say("cooldown", p.title(), Math.max(1, (cd.remaining(player.level().getGameTime()) + 19) / 20));
        }

        // The small tolerance lets favour that is a float hair under the cost still pay for it.
        if (f + 0.0001F < p.cost())
        {
            return say("favour", p.title(), Math.round(p.cost()), power.title(), Math.round(f));
        }

        // Checked here so the kneel never starts without a destination; it is checked again on
        // arrival.
        if (power == Power.ROAD && destination(player) == null)
        {
            return say("no_road");
        }

        if (power == Power.ROAD && Conditions.has(player, DivineConditions.KNEELING.getId()))
        {
            return say("kneeling");
        }
        return null;
    }

    /**
     * Ask for {@code power}'s answer. Returns whether the petition went ahead; the safe
     * road only starts its kneel here and is answered on arrival.
     */
    public static boolean ask(ServerPlayer player, Power power)
    {
        Component why = whyNot(player, power);

        if (why != null)
        {
            player.sendOverlayMessage(why);
            return false;
        }

        Petition p = of(power);
        ServerLevel level = player.level();
        Origin origin = origin(player, p);

        switch (power)
        {
            case HEARTH ->
            {
                for (LivingEntity e : allies(player, REACH))
                {
                    Conditions.apply(e, DivineConditions.HEARTHWARDED.get(), 1, HEARTHWARD_TICKS, origin);

                    if (e instanceof ServerPlayer sp)
                    {
                        Nerve.restore(sp, HEARTH_NERVE, id("hearthward"), p.title(), origin);
                    }
                }
            }
            case HERD ->
            {
                for (LivingEntity e : allies(player, REACH))
                {
                    e.heal(MEND_HEAL);
                    level.sendParticles(ParticleTypes.HEART, e.getX(), e.getY(1), e.getZ(), 3, 0.3, 0.2, 0.3, 0);
                }
            }
            case REST ->
            {
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(TURN_REACH),
                    e -> e.isAlive() && e.typeHolder().is(EntityTypeTags.UNDEAD)))
                {
                    Conditions.apply(e, DivineConditions.TURNED.get(), 1, TURNED_TICKS, origin);
                }
            }
            // Nothing is charged here; the kneel's end calls safeRoadArrives, which spends favour
            // only if the road is taken.
            case ROAD ->
            {
                // The tell: kneeling. The road is taken when the kneel runs out.
                Condition kneel = Conditions.create(DivineConditions.KNEELING.get(), 1,
                    KNEEL_TICKS, origin, level.getGameTime());
                // Remembers where the kneel started, stored in the condition's data.
                CompoundTag at = new CompoundTag();
                at.putDouble("x", player.getX());
                at.putDouble("z", player.getZ());
                Conditions.apply(player, kneel.withData(at));
                player.sendOverlayMessage(say("kneel", p.title()));
                return true;
            }
        }

        answered(player, p);
        return true;
    }

    /** The debit and the tell, shared by the instant answers and the road's arrival. */
    private static void answered(ServerPlayer player, Petition p)
    {
        Favour.spend(player, p.power(), p.cost());
        Conditions.apply(player, DivineConditions.askedOf(p.power()).get(), 1, p.cooldown(),
            origin(player, p));
        player.level().playSound(null, player.blockPosition(), SoundEvents.BELL_RESONATE, SoundSource.PLAYERS, 0.5F, 1.3F);
        player.sendOverlayMessage(say("answered", p.power().title(), p.title(), Math.round(p.cost())));
    }

    /**
     * Safe Road, arriving after the kneel. The destination is looked up again and the
     * teleport is offered to other mods; a cancelled or unsafe target refuses plainly and
     * keeps the favour.
     */
    static void safeRoadArrives(ServerPlayer player)
    {
        Petition p = of(Power.ROAD);

        // Favour is checked again because it may have been spent during the kneel. The refusal
        // message is built but ignored, so this returns silently.
        if (whyNotArrive(player) != null)
        {
            return; // Favour fell short mid-kneel — nothing.
        }

        Vec3 to = destination(player);

        if (to == null)
        {
            player.sendOverlayMessage(say("no_road"));
            return;
        }

        ServerLevel level = player.level();
        EntityTeleportEvent asked = NeoForge.EVENT_BUS.post(
            new EntityTeleportEvent(player, level, to.x, to.y, to.z));

        // A target changed by a listener must pass the same room check as the original; an
        // unchanged target already passed it in destination().
        if (asked.isCanceled()
            || !(asked.getTarget().equals(to) || SafeBlink.fits(player, SafeBlink.boxAt(player, asked.getTarget()))))
        {
            player.sendOverlayMessage(say("road_barred"));
            return;
        }

        to = asked.getTarget();
        // Favour is spent and the cooldown started only once the teleport is certain, so a barred
        // road costs nothing.
        answered(player, p);
        player.teleport(new TeleportTransition(level, to, Vec3.ZERO,
            player.getYRot(), player.getXRot(), TeleportTransition.DO_NOTHING));
        // Clears fall distance picked up before the teleport, so it is not dealt as damage on
        // arrival.
        player.resetFallDistance();
    }

    private static @Nullable Component whyNotArrive(ServerPlayer player)
    {
        return Favour.of(player, Power.ROAD) + 0.0001F < of(Power.ROAD).cost()
            ? say("favour", of(Power.ROAD).title(), 25, Power.ROAD.title(), 0)
            : null;
    }

    /** Above the player's shrine, if it stands in this dimension and there is room;
     *  otherwise the respawn point in this dimension, if there is room.
     *  {@code null}: the road leads nowhere. */
    public static @Nullable Vec3 destination(ServerPlayer player)
    {
        ServerLevel level = player.level();
        GlobalPos shrine = FavourState.of(player).shrine().orElse(null);

        if (shrine != null && shrine.dimension() == level.dimension()
            && level.getBlockState(shrine.pos()).getBlock() instanceof ShrineBlock)
        {
            // Feet go on the block above the shrine, centred, so the player stands on it.
            Vec3 feet = Vec3.atBottomCenterOf(shrine.pos().above());

            if (SafeBlink.fits(player, SafeBlink.boxAt(player, feet)))
            {
                return feet;
            }
        }

        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();

        if (respawn != null && respawn.respawnData().globalPos().dimension() == level.dimension())
        {
            // Passing false means this lookup does not use up the respawn block, such as an anchor
            // charge.
            TeleportTransition home = player.findRespawnPositionAndUseSpawnBlock(false, TeleportTransition.DO_NOTHING);

            if (!home.missingRespawnBlock() && home.newLevel() == level
                && SafeBlink.fits(player, SafeBlink.boxAt(player, home.position())))
            {
                return home.position();
            }
        }
        return null;
    }

    // ---- The final plea --------------------------------------------------------------

    public record Plea(@Nullable Power power, int chance)
    {
    }

    public static Plea plea(ServerPlayer player)
    {
        Power power = Favour.payer(player);
        // No paying power means a zero chance; whyNotPlea refuses that case anyway.
        return new Plea(power, power == null ? 0 : Favour.pleaChance(Favour.of(player, power)));
    }

    /** Why the final plea cannot be made, or {@code null} when it can. */
    public static @Nullable Component whyNotPlea(ServerPlayer player)
    {
        if (player.getHealth() > PLEA_HEALTH)
        {
            return say("plea_health");
        }

        Condition spent = Conditions.get(player, DivineConditions.PLEA_SPENT.getId()).orElse(null);

        if (spent != null)
        {
            // Ticks to minutes rounded up, at least 1: 24000 ticks left shows 20.
            return say("plea_spent", Math.max(1, (spent.remaining(player.level().getGameTime()) + 1199) / 1200));
        }

        if (plea(player).power() == null)
        {
            return say("plea_none");
        }
        return null;
    }

    /**
     * The final plea. {@code roll} in [0,100) is granted below the plea's chance.
     * Granted: full health and Resistance II for ten seconds. Either way the plea is
     * spent for a while — longer when it was granted.
     */
    public static boolean plead(ServerPlayer player, int roll)
    {
        // The plea is computed before the checks so the granted message shows the same power and
        // chance that were rolled against.
        Plea plea = plea(player);
        Component why = whyNotPlea(player);

        if (why != null || plea.power() == null)
        {
            if (why != null)
            {
                player.sendOverlayMessage(why);
            }
            return false;
        }

        Origin origin = Origin.ability(id("plea"),
            Component.translatable("petition.melnevex_magic.plea"), player);
        // Roll 0 to 99 against chance: a chance of 30 grants rolls 0 to 29, 30 in 100; a chance of
        // 100 or more always grants.
        boolean granted = roll < plea.chance();

        if (granted)
        {
            player.setHealth(player.getMaxHealth());
            Conditions.addEffect(player, new MobEffectInstance(MobEffects.RESISTANCE, 200, 1), origin);
            player.level().sendParticles(ParticleTypes.END_ROD,
                player.getX(), player.getY(1), player.getZ(), 20, 0.4, 0.6, 0.4, 0.02);
        }

        // Spent whether granted or refused; the cast is fine because both spans fit an int.
        Conditions.apply(player, DivineConditions.PLEA_SPENT.get(), 1,
            (int) (granted ? PLEA_GRANTED : PLEA_REFUSED), origin);
        player.sendOverlayMessage(say(granted ? "plea_granted" : "plea_refused",
            plea.power().title(), plea.chance()));
        return granted;
    }

    // ---- shared machinery ------------------------------------------------------------

    /** The player and every living entity allied to them within {@code reach}. */
    static List<LivingEntity> allies(ServerPlayer player, double reach)
    {
        List<LivingEntity> out = new ArrayList<>();
        // The caller is always first, so the petition helps the player even with no allies near.
        out.add(player);
        AABB box = player.getBoundingBox().inflate(reach);

        for (LivingEntity e : player.level().getEntitiesOfClass(
            LivingEntity.class, box, e -> e != player && e.isAlive()))
        {
            if (Allegiance.allied(player, e))
            {
                out.add(e);
            }
        }
        return out;
    }

    static Origin origin(ServerPlayer player, Petition p)
    {
        return Origin.ability(id(p.id()), p.title(), player)
            .at(player.level(), player.blockPosition());
    }

    static Component say(String key, Object... args)
    {
        return Component.translatable("message.melnevex_magic.petition." + key, args);
    }

    static Identifier id(String path)
    {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }

    /** The price line: favour cost, required rung and cooldown in minutes. */
    public static Component terms(Petition p)
    {
        // Cooldown shown in whole minutes, rounded down, at least 1: 24000 ticks shows 20.
        return Component.translatable("petition.melnevex_magic.terms",
            Math.round(p.cost()), Component.translatable(p.rung().langKey()), String.format(Locale.ROOT, "%d", Math.max(1, p.cooldown() / 1200)));
    }
}
