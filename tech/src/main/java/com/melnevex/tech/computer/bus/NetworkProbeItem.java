/*
 * Turns a right-click with the probe into a chat report of devices, worked out on the server only.
 * The clicked block is tried first as a data cable, then as a terminal, then as a device exposed
 * by the device capability on the clicked face. The first match wins, so a block that is both a
 * cable and a device is reported as a cable. Every report is a gold heading with a count, followed
 * by one line per device.
 */
package com.melnevex.tech.computer.bus;

import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.grid.Grid;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/**
 * Lists the devices a data cable or a computer reaches: used on a cable it shows everything on
 * that network, on a terminal what the terminal can call, on a single device just that device.
 */
public final class NetworkProbeItem extends Item {

    public NetworkProbeItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // On the client the method returns SUCCESS at once; all lookups and messages happen in the
        // server-side call.
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return InteractionResult.SUCCESS;
        }
        Player player = context.getPlayer();
        // A use with no player has nobody to send the report to, so the item passes.
        if (player == null) {
            return InteractionResult.PASS;
        }
        BlockPos pos = context.getClickedPos();
        Grid cable = DataNetwork.at(level, pos);
        if (cable != null) {
            report(player, "probe.cable", DataNetwork.devices(level, cable));
            return InteractionResult.SUCCESS_SERVER;
        }
        if (level.getBlockEntity(pos) instanceof TerminalBlockEntity terminal) {
            report(player, "probe.terminal", terminal.bus().devices());
            return InteractionResult.SUCCESS_SERVER;
        }
        Device device = level.getCapability(DeviceCapabilities.DEVICE, pos, context.getClickedFace());
        if (device != null) {
            report(player, "probe.device", List.of(device));
            return InteractionResult.SUCCESS_SERVER;
        }
        // Nothing matched, so only the heading is sent, without a count.
        player.sendSystemMessage(heading("probe.nothing"));
        return InteractionResult.SUCCESS_SERVER;
    }

    private static void report(Player player, String headingKey, List<Device> devices) {
        // heading() is copied to get a component the count can be appended to; three devices give
        // the heading followed by " (3)".
        player.sendSystemMessage(heading(headingKey).copy().append(" (" + devices.size() + ")"));
        for (Device d : devices) {
            player.sendSystemMessage(deviceLine(d.info()));
        }
    }

    /** A probe report's first line. */
    public static Component heading(String key) {
        return Component.translatable("message.melnevex_tech." + key).withStyle(ChatFormatting.GOLD);
    }

    /** One device: its label, kind and id. */
    public static Component deviceLine(DeviceInfo info) {
        return Component.literal("  " + info.label()).withStyle(ChatFormatting.WHITE)
                .append(Component.literal("  " + info.kind()).withStyle(ChatFormatting.GRAY))
                .append(Component.literal("  #" + info.id()).withStyle(ChatFormatting.DARK_GRAY));
    }
}
