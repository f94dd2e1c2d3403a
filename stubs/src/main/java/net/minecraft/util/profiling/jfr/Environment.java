// Stand-in for Minecraft's net.minecraft.util.profiling.jfr.Environment
package net.minecraft.util.profiling.jfr;

/** Which side a flight recording is taken on. */
public enum Environment {
    CLIENT,
    SERVER
}
