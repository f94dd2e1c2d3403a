// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;
import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

/** A player on the server; system messages sent to it are kept (the stand-in has no client). */
public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    private final List<Component> messages = new ArrayList<>();
    private PermissionSet permissions = LevelBasedPermissionSet.ALL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.clientInformation = information;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel level() { return (ServerLevel) super.level(); }
    public ClientInformation clientInformation() { return clientInformation; }
    public PermissionSet permissions() { return permissions; }
    public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(message);
        server.onSystemMessage(this, message);
    }

    /** A message shown above the hotbar; the stand-in keeps it with the system messages. */
    public void sendOverlayMessage(Component message) {
        sendSystemMessage(message);
    }

    /** The system messages sent to this player, oldest first. */
    public List<Component> receivedMessages() { return messages; }

    private GameType currentGameType = GameType.SURVIVAL;

    /** Switches the game mode; false when it already was that. */
    public boolean setGameMode(GameType mode) {
        if (mode == currentGameType) return false;
        currentGameType = mode;
        creative = mode == GameType.CREATIVE;
        spectator = mode == GameType.SPECTATOR;
        getAbilities().mayfly = creative || spectator;
        getAbilities().instabuild = creative;
        getAbilities().invulnerable = creative || spectator;
        getAbilities().flying = spectator || (creative && getAbilities().flying);
        return true;
    }

    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();

    public net.minecraft.stats.ServerStatsCounter getStats() { return stats; }

    public void awardStat(net.minecraft.stats.Stat<?> stat) { stats.increment(stat, 1); }

    public void resetStat(net.minecraft.stats.Stat<?> stat) { stats.setValue(stat, 0); }

    /** How this player breaks and uses blocks. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    private long lastActionTime = net.minecraft.util.Util.getMillis();

    /** When the player last did anything, in {@link net.minecraft.util.Util#getMillis} time. */
    public long getLastActionTime() { return lastActionTime; }

    public void resetLastActionTime() { lastActionTime = net.minecraft.util.Util.getMillis(); }

    public GameType gameMode() { return currentGameType; }

    /** Drops the held item: the whole stack, or one of it. */
    public boolean drop(boolean all) {
        ItemStack held = getInventory().getSelectedItem();
        if (held.isEmpty()) return false;
        ItemStack thrown = held.copyWithCount(all ? held.getCount() : 1);
        held.shrink(thrown.getCount());
        return drop(thrown, false) != null;
    }

    /** Moves the player to {@code (x, y, z)} in its level. */
    public void teleportTo(double x, double y, double z) {
        stopRiding();
        setPos(x, y, z);
    }


    private int containerCounter;

    /** Opens the provider's menu for the player, returning its container id, or empty when no menu was made. */
    public java.util.OptionalInt openMenu(net.minecraft.world.@org.jspecify.annotations.Nullable MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        containerMenu = menu;
        return java.util.OptionalInt.of(menu.containerId);
    }
}
