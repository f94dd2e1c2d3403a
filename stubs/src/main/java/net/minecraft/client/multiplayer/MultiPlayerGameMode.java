// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode
package net.minecraft.client.multiplayer;

/** The client side of the game mode: sends the player's clicks to the server. */
public class MultiPlayerGameMode {
    /** Sends the press of a button of the open menu's screen to the server, whose menu takes it. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    private net.minecraft.world.level.GameType localPlayerMode = net.minecraft.world.level.GameType.SURVIVAL;
    private net.minecraft.world.level.@org.jspecify.annotations.Nullable GameType previousLocalPlayerMode;

    public net.minecraft.world.level.GameType getPlayerMode() {
        return localPlayerMode;
    }

    public net.minecraft.world.level.@org.jspecify.annotations.Nullable GameType getPreviousPlayerMode() {
        return previousLocalPlayerMode;
    }

    /** Sets the game mode the client believes it is in, and the one before it. */
    public void setLocalMode(net.minecraft.world.level.GameType mode, net.minecraft.world.level.@org.jspecify.annotations.Nullable GameType previous) {
        this.localPlayerMode = mode;
        this.previousLocalPlayerMode = previous;
    }

    /** Whether the player can take damage in the current mode. */
    public boolean canHurtPlayer() {
        return localPlayerMode.isSurvival();
    }

    /**
     * Uses the held item aimed at nothing: the click event on this side, then the item's use here unless the event was
     * cancelled (its result answers), and the server uses it for its player either way.
     */
    public net.minecraft.world.InteractionResult useItem(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.item.ItemStack stack = player.getItemInHand(hand);
        // The game answers PASS in spectator mode before anything else, but this stub has no
        // spectator check, so a spectator's held item is still used here and sent to the server.
        if (stack.isEmpty()) return net.minecraft.world.InteractionResult.PASS;
        var event = new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickItem(player, hand);
        net.minecraft.world.InteractionResult result = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()
                ? event.getCancellationResult() : stack.getItem().use(player.level(), player, hand);
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundUseItemPacket(hand));
        return result;
    }

    /**
     * Uses the held item on the block aimed at: on this side as the server does (the click event, the item first, the
     * block with the item or the hand unless sneaking with an item, then the item on it; the result answers), then the
     * server does the same for its player.
     */
    public net.minecraft.world.InteractionResult useItemOn(net.minecraft.client.player.LocalPlayer player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        // The game also answers FAIL for a block outside the world border and has its own
        // client-side handling. This stub skips the border check and runs the server's use logic
        // on the client player instead.
        net.minecraft.world.InteractionResult result = localPlayerMode == net.minecraft.world.level.GameType.SPECTATOR
                ? net.minecraft.world.InteractionResult.PASS
                : net.minecraft.server.level.ServerPlayerGameMode.useItemOnBlock(player, player.level(), player.getItemInHand(hand), hand, hit);
        ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
        if (connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundUseItemOnPacket(hand, hit));
        return result;
    }

    /** Clicks a slot of the open menu: applied on the client at once, and sent to the server. */
    public void handleContainerInput(int containerId, int slotId, int button, net.minecraft.world.inventory.ContainerInput input,
            net.minecraft.world.entity.player.Player player) {
        // A click for another container id is dropped silently here. The game drops it too, but
        // logs a warning.
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) {
            player.containerMenu.clicked(slotId, button, input, player);
            ClientPacketListener connection = net.minecraft.client.Minecraft.getInstance().getConnection();
            if (connection != null) connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClickPacket(containerId, slotId, button, input));
        }
    }
}
