/*
 * Hooks the start of each block state's collision-shape lookup and, for a server level, returns an
 * empty shape when the position lies inside a registered portal opening in that level's dimension.
 * Otherwise the normal shape is computed. The portal registry comes from the server's saved data.
 * It is cached in a static field as weak references paired with the owning server, so a lookup for
 * a different or collected server reloads it.
 */
package com.melnevex.portals.mixin;

import com.melnevex.portals.dim.PortalWorldData;
import com.melnevex.portals.portal.PortalRegistry;

import java.lang.ref.WeakReference;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets the portal be walked through: on the server, any block inside a registered portal
 * opening has no collision shape.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class PortalCollisionMixin {

    // Thread-safe cache: the registry is keyed on the server that owns it.
    @Unique
    private static volatile Map.Entry<WeakReference<MinecraftServer>, WeakReference<PortalRegistry>> melnevex$registry;

    @Inject(method = "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;"
            + "Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)"
            + "Lnet/minecraft/world/phys/shapes/VoxelShape;", at = @At("HEAD"), cancellable = true)
    private void melnevex$openingHasNoCollision(BlockGetter getter, BlockPos pos, CollisionContext context,
                                                CallbackInfoReturnable<VoxelShape> cir) {
        // Client worlds, other getters and a null position fall through to the normal collision
        // shape.
        if (!(getter instanceof ServerLevel level) || pos == null) {
            return;
        }
        MinecraftServer server = level.getServer();
        // Keyed on the server so a registry cached for another server is never reused.
        Map.Entry<WeakReference<MinecraftServer>, WeakReference<PortalRegistry>> cached =
                melnevex$registry;
        // A missing cache, a cache for another server or a collected registry all give null here
        // and force the reload below.
        PortalRegistry portals = cached == null || cached.getKey().get() != server
                ? null : cached.getValue().get();
        if (portals == null) {
            // Loads the portal data from the server's storage, creating it if absent, then
            // replaces the cached pair in one write so server and registry always come from the
            // same entry.
            portals = server.getDataStorage().computeIfAbsent(PortalWorldData.TYPE).portals();
            melnevex$registry = Map.entry(new WeakReference<>(server), new WeakReference<>(portals));
        }
        // The lookup is per dimension, so the same coordinates in another dimension keep their
        // collision.
        if (portals.openings().interior(level.dimension(), pos)) {
            cir.setReturnValue(Shapes.empty());
        }
    }
}
