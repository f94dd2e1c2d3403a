// Stand-in for Minecraft's net.minecraft.server.commands.WeatherCommand
package net.minecraft.server.commands;

/** The vanilla {@code /weather} command; the stand-in does not register it. */
public class WeatherCommand {
}
