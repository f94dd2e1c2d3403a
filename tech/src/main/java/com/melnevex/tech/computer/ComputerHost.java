/*
 * Contract between a terminal menu and the machine it drives. The screen reads the kernel, the
 * three-value screen data and the drawer containers, and sends power toggles, raw input bytes and
 * button ids back. The defaults let a plain computer work without part sockets or extra buttons,
 * and target lets a console stand in for another host.
 */
package com.melnevex.tech.computer;

import com.melnevex.tech.computer.kernel.Kernel;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;

/**
 * Whatever a terminal screen shows: a computer's kernel, its power switch, the input path from
 * the player, and the bays and sockets the screen's drawer lists.
 */
public interface ComputerHost {
    Kernel kernel();

    boolean isOnline();

    /** Three values for the screen: switched on, supplied, online. */
    ContainerData screenData();

    void toggleMasterPower();

    /** One input event from a player at the screen. */
    void input(Player player, byte[] event);

    /** The drive bays shown in the drawer. */
    Container driveBays();

    /** The part sockets shown in the drawer; none by default. */
    default Container partSlots() {
        // Each call returns a new zero-slot container, so there is nothing to place into or keep.
        return new SimpleContainer(0);
    }

    /** The computer actually shown: itself, or what a console forwards to. */
    default ComputerHost target() {
        // A host that forwards nowhere answers itself.
        return this;
    }

    /** A menu button other than the power switch; false when the host has none by that id. */
    default boolean button(Player player, int id) {
        // Returning false tells the caller that the id went unhandled.
        return false;
    }

    /** Whether a player may keep the screen open. */
    boolean stillValid(Player player);
}
