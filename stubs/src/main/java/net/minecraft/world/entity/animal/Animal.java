// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An animal that can be fed into love and bred. */
public abstract class Animal extends AgeableMob {
    private int inLove;
    private @Nullable UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAnimalAttributes() {
        return Mob.createMobAttributes();
    }

    /** Whether {@code stack} feeds this animal into love; none by default. */
    public boolean isFood(ItemStack stack) {
        return false;
    }

    public boolean isInLove() { return inLove > 0; }
    public void setInLove(@Nullable Player player) {
        inLove = 600;
        loveCause = player == null ? null : player.getUUID();
    }
    public void resetLove() { inLove = 0; }
    public boolean canFallInLove() { return inLove <= 0; }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    /** Spends one of the held stack, unless the player has endless materials. */
    protected void usePlayerItem(Player player, InteractionHand hand, ItemStack stack) {
        if (!player.hasInfiniteMaterials()) stack.shrink(1);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Only adults out of love take food here; Minecraft also needs the breeding cooldown to be
        // over, and food fed to a baby speeds its growth.
        if (isFood(stack) && !isBaby() && canFallInLove()) {
            if (!level().isClientSide()) {
                usePlayerItem(player, hand, stack);
                setInLove(player);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    /** Makes the young of this animal and its partner, next to this one, unless a listener of the birth refuses it. */
    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        AgeableMob child = getBreedOffspring(level, partner);
        UUID cause = loveCause != null ? loveCause : partner.loveCause;
        Player player = cause == null ? null : level.getServer().getPlayerList().getPlayer(cause);
        var birth = new net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent(this, partner, child, player);
        boolean refused = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(birth).isCanceled();
        child = birth.getChild();
        // Only love is reset, even on a refusal; Minecraft also gives both parents a breeding
        // cooldown and drops experience on a birth.
        resetLove();
        partner.resetLove();
        if (refused || child == null) return;
        child.setBaby(true);
        child.snapTo(getX(), getY(), getZ(), 0.0F, 0.0F);
        level.addFreshEntity(child);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (inLove > 0) inLove--;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }
}
