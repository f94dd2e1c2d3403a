package com.melnevex.adventure.species.kit;

import com.melnevex.adventure.species.Species;
import com.melnevex.adventure.species.SpeciesData;
import com.melnevex.adventure.species.SpeciesKit;
import com.melnevex.core.bond.Bonds;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * Raccoon kit: a swipe that rolls a mob's own loot table once per mob, and a
 * rummage that adds an extra roll of a fresh container's loot table when the
 * Raccoon opens it.
 */
public final class Raccoon implements SpeciesKit {

    /**
     * Singleton; the constructor is private.
     */
    public static final Raccoon KIT = new Raccoon();

    /** Swipe range. */
    public static final double PILFER_REACH = 4.0;

    // The exactly-once flag, kept as a persistent entity attachment so it
    // survives save/reload.

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

    /**
     * Defaults to false, so mobs that were never swiped read as not pilfered. The value is
     * serialized, so the one-swipe rule holds across save and reload.
     */
    public static final Supplier<AttachmentType<Boolean>> PILFERED = ATTACHMENTS.register(
            "raccoon_pilfered",
            () -> AttachmentType.builder(() -> Boolean.FALSE)
                    .serialize(Codec.BOOL.fieldOf("pilfered"))
                    .build());

    @Override
    public void registerMod(IEventBus modBus) {
        // The deferred register must be attached to the mod bus, or PILFERED never exists and
        // getData/setData on it would fail.
        ATTACHMENTS.register(modBus);
    }

    /** A container the Raccoon right-clicked: a block position, or an entity id when pos is null. */
    private record Target(@Nullable BlockPos pos, int entity, ResourceKey<LootTable> table) {}
    /** The targets noted on a right-click, and the game tick it happened. */
    private record Pending(long tick, java.util.List<Target> targets) {}

    // Right-clicks waiting for the container open that follows them, per player.
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    private Raccoon() {}

    @Override
    public void registerGame() {
        NeoForge.EVENT_BUS.addListener(Raccoon::noteBlock);
        NeoForge.EVENT_BUS.addListener(Raccoon::noteEntity);
        NeoForge.EVENT_BUS.addListener(Raccoon::opened);
        // Drops any pending right-click when the player leaves, so the map does not keep entries
        // for players who are gone.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                PENDING.remove(e.getEntity().getUUID()));
    }

    @Override
    public boolean skill(ServerPlayer player, SpeciesKit.Phase phase) {
        if (phase != SpeciesKit.Phase.PRESS) return false;    // instant, never held

        // The swipe target is the living mob under the crosshair.
        HitResult hit = ProjectileUtil.getHitResultOnViewVector(
                player, (Entity e) -> e instanceof Mob && e.isAlive(), PILFER_REACH);
        // The filter already limits hits to living mobs; the pattern match also gives the Mob
        // type.
        if (hit instanceof EntityHitResult entityHit && entityHit.getEntity() instanceof Mob mob) {
            return pilfer(player, mob);
        }
        player.sendOverlayMessage(KinB.say("raccoon.pilfer.none", 4));
        return false;
    }

    /**
     * Rolls the mob's loot table and spawns the items at the mob. Summons and
     * already pilfered mobs are refused; the flag is set here, once.
     */
    public static boolean pilfer(ServerPlayer player, Mob mob) {
        // Summoned creatures can't be pilfered.
        if (Bonds.isSummon(mob)) {
            player.sendOverlayMessage(KinB.say("raccoon.pilfer.summon"));
            return false;
        }
        // Checked before anything is rolled, so a refused swipe costs nothing.
        if (mob.getData(PILFERED)) {
            // One swipe per mob, ever.
            player.sendOverlayMessage(KinB.say("raccoon.pilfer.again"));
            return false;
        }

        ServerLevel level = player.level();
        // The flag is set before the loot is rolled and spawned. It stays set even when nothing
        // drops, so an empty swipe still uses up the mob.
        mob.setData(PILFERED, true);

        List<ItemStack> drops = new ArrayList<>();

        // (1) The mob's own loot table, rolled as if the player had killed it.
        Optional<ResourceKey<LootTable>> key = mob.getLootTable();
        if (key.isPresent()) {
            LootTable table = level.getServer().reloadableRegistries().getLootTable(key.get());
            DamageSource swipe = level.damageSources().playerAttack(player);
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.THIS_ENTITY, mob)
                    .withParameter(LootContextParams.ORIGIN, mob.position())
                    .withParameter(LootContextParams.DAMAGE_SOURCE, swipe)
                    .withParameter(LootContextParams.ATTACKING_ENTITY, player)
                    .withParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, player)
                    .withParameter(LootContextParams.LAST_DAMAGE_PLAYER, player)
                    .withLuck(player.getLuck())
                    .create(LootContextParamSets.ENTITY);
            // A seed of 0 asks the table to use the level's random source rather than a fixed
            // sequence.
            table.getRandomItems(params, 0L, drops::add);
        }

        // (2) A one-in-four chance to take whatever the mob holds in its main hand.
        ItemStack held = mob.getMainHandItem();
        // The item is copied and the slot then emptied, so the mob loses the item exactly when it
        // is dropped.
        if (!held.isEmpty() && level.getRandom().nextInt(4) == 0) {
            drops.add(held.copy());
            mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }

        // Spawn all rolled items at the mob.
        for (ItemStack stack : drops) {
            mob.spawnAtLocation(level, stack);
        }

        // Swing the main hand and show a sweep at the mob.
        player.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, true);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, mob.getX(), mob.getY(0.6), mob.getZ(),
                1, 0.0, 0.0, 0.0, 0.0);
        level.playSound(null, mob.blockPosition(), SoundEvents.PLAYER_ATTACK_SWEEP,
                SoundSource.PLAYERS, 0.8f, 1.3f);

        // The swing, particles and sound play even on an empty haul; only the message tells the
        // player that nothing came of it.
        if (drops.isEmpty()) {
            player.sendOverlayMessage(KinB.say("raccoon.pilfer.empty"));
        }
        // True means the swipe was spent, whether or not anything dropped.
        return true;
    }

    // (a) Block containers --------------------------------------------------------

    private static void noteBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.RACCOON)) return;
        ServerLevel level = player.level();
        BlockPos pos = event.getPos();
        var hit = new java.util.ArrayList<Target>(2);
        // Noted only while the container still holds an unrolled loot table, i.e. before vanilla
        // fills it on first open.
        note(level, pos, hit);
        // Both halves of a double chest.
        BlockState state = level.getBlockState(pos);
        // For a double chest, the other half is noted too, so each half gets its own extra roll.
        if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            note(level, pos.relative(ChestBlock.getConnectedDirection(state)), hit);
        }
        // A newer right-click replaces any older pending one for this player.
        if (!hit.isEmpty()) PENDING.put(player.getUUID(), new Pending(level.getGameTime(), hit));
    }

    private static void note(ServerLevel level, BlockPos pos, java.util.List<Target> into) {
        if (level.getBlockEntity(pos) instanceof RandomizableContainer box && box.getLootTable() != null) {
            // Block targets store -1 for the entity id; a non-null pos is what marks the target as
            // a block.
            into.add(new Target(pos.immutable(), -1, box.getLootTable()));
        }
    }

    // (b) Container entities ---------------------------------------------------------

    private static void noteEntity(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SpeciesData.is(player, Species.RACCOON)) return;
        // Only containers whose loot table is still set are noted, which is the same first-open
        // rule used for blocks.
        if (event.getTarget() instanceof ContainerEntity box && box.getContainerLootTable() != null) {
            PENDING.put(player.getUUID(), new Pending(player.level().getGameTime(),
                    java.util.List.of(new Target(null, event.getTarget().getId(),
                            box.getContainerLootTable()))));
        }
    }

    // An open within a tick of the noted right-click rummages every noted target
    // whose loot has since been unpacked.
    private static void opened(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The entry is removed before the checks, so each right-click can trigger at most one
        // open, even a late one.
        Pending pending = PENDING.remove(player.getUUID());
        ServerLevel level = player.level();
        // A gap of up to 1 tick is accepted; an open that comes later is taken to be unrelated to
        // the right-click.
        if (pending == null || level.getGameTime() - pending.tick() > 1) return;
        boolean took = false;
        for (Target target : pending.targets()) {
            Container box = null;
            Vec3 at = null;
            if (target.pos() != null) {
                if (level.getBlockEntity(target.pos()) instanceof RandomizableContainer blocked
                        && blocked.getLootTable() == null) {
                    box = blocked;
                    at = Vec3.atCenterOf(target.pos());
                }
            } else {
                Entity held = level.getEntity(target.entity());
                if (held instanceof ContainerEntity minecart && minecart.getContainerLootTable() == null) {
                    box = minecart;
                    at = held.position();
                }
            }
            // Uses |= rather than ||, so every target is rummaged even after one has already
            // succeeded.
            if (box != null) took |= rummage(player, box, target.table(), at);
        }
        // One message and one sound however many halves took part.
        if (took) {
            player.sendOverlayMessage(KinB.say("raccoon.rummage"));
            level.playSound(null, player.blockPosition(), SoundEvents.BUNDLE_REMOVE_ONE,
                    SoundSource.PLAYERS, 0.8f, 1.2f);
        }
    }

    /** Rolls the loot table again and puts the items into random empty slots;
     *  what doesn't fit is dropped at the container. Returns whether anything
     *  was rolled. */
    @SuppressWarnings("null")
    public static boolean rummage(ServerPlayer player, Container box, ResourceKey<LootTable> table, Vec3 at) {
        ServerLevel level = player.level();
        LootParams params = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, at)
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .withLuck(player.getLuck())
                .create(LootContextParamSets.CHEST);
        List<ItemStack> haul = level.getServer().reloadableRegistries()
                .getLootTable(table).getRandomItems(params, RandomSource.create(level.getRandom().nextLong()));

        // Empty stacks are removed before the check, so a table that only yields empty stacks
        // counts as having given nothing.
        haul.removeIf(ItemStack::isEmpty);
        if (haul.isEmpty()) {
            return false;
        }

        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < box.getContainerSize(); i++) {
            if (box.getItem(i).isEmpty()) free.add(i);
        }
        RandomSource rng = level.getRandom();
        for (ItemStack laid : haul) {
            if (free.isEmpty()) {
                // The container is full: drop the item just above it.
                Containers.dropItemStack(level, at.x, at.y + 0.6, at.z, laid);
            } else {
                // Each free slot is taken out of the list once it is used, so no two items land in
                // the same slot.
                box.setItem(free.remove(rng.nextInt(free.size())), laid);
            }
        }
        // Marks the container as changed so the new contents are saved.
        box.setChanged();
        return true;
    }
}
