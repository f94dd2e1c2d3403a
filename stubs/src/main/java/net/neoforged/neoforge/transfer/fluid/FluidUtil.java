// Stand-in for NeoForge's net.neoforged.neoforge.transfer.fluid.FluidUtil
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/** Fluid helpers: buckets and other fluid items used on tanks. */
public final class FluidUtil {
    private FluidUtil() {
    }

    /**
     * Empties the held fluid item into the handler, or fills it from the handler. True when any
     * fluid moved.
     */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, @Nullable BlockPos pos,
                                                   ResourceHandler<FluidResource> handler, @Nullable Direction side) {
        ItemAccess access = ItemAccess.forPlayerInteraction(player, hand);
        ResourceHandler<FluidResource> item = access.getCapability(Capabilities.Fluid.ITEM);
        if (item == null) return false;
        try (Transaction tx = Transaction.openRoot()) {
            int moved = ResourceHandlerUtil.move(item, handler, r -> !r.isEmpty(), Integer.MAX_VALUE, tx);
            if (moved <= 0) moved = ResourceHandlerUtil.move(handler, item, r -> !r.isEmpty(), Integer.MAX_VALUE, tx);
            if (moved > 0) tx.commit();
            return moved > 0;
        }
    }
}
