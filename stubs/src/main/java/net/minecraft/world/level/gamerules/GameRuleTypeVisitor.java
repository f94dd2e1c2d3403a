// Stand-in for Minecraft's net.minecraft.world.level.gamerules.GameRuleTypeVisitor
package net.minecraft.world.level.gamerules;

/** Visits game rules by their value type. */
public interface GameRuleTypeVisitor {
    default void visitBoolean(GameRule<Boolean> rule) {
    }

    default void visitInteger(GameRule<Integer> rule) {
    }
}
