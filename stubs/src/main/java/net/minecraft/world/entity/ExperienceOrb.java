// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** Experience dropped in the world, for a player to pick up. */
public final class ExperienceOrb extends Entity {
    private static final EntityType<ExperienceOrb> TYPE = new EntityType<>(ExperienceOrb::new, 0.5F, 0.5F);

    private ExperienceOrb(EntityType<?> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** Drops an orb holding {@code amount} experience at the position. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount <= 0) return;
        // One orb carries the whole amount; Minecraft splits it into several orbs of set sizes.
        ExperienceOrb orb = new ExperienceOrb(TYPE, level);
        orb.setPos(pos);
        orb.value = amount;
        level.addFreshEntity(orb);
    }

    private int value;

    /** How many experience points the orb holds. */
    public int getValue() {
        return value;
    }

    /** On the server the orb speeds toward the nearest player within 8 blocks (up to half a block a tick) and moves by its motion. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) return;
        net.minecraft.world.entity.player.Player player = level().getNearestPlayer(this, 8.0);
        Vec3 v = getDeltaMovement().scale(0.9);
        if (player != null) v = v.add(new Vec3(player.getX(), player.getY(0.5), player.getZ()).subtract(position()).normalize().scale(0.05));
        setDeltaMovement(v);
        move(MoverType.SELF, v);
    }

    /** A player touching the orb takes it, unless a listener of {@code PlayerXpEvent.PickupXp} cancels: its value goes to the player. */
    @Override
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide() || net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerXpEvent.PickupXp(player, this)).isCanceled()) return;
        // There is no pickup delay or mending repair here, unlike Minecraft.
        player.giveExperiencePoints(value);
        discard();
    }
}
