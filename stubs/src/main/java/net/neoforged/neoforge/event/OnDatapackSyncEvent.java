// Stand-in for NeoForge's net.neoforged.neoforge.event.OnDatapackSyncEvent
package net.neoforged.neoforge.event;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.bus.api.Event;

/** Fired when data is sent to joining players; listeners name the recipe types clients get. */
public class OnDatapackSyncEvent extends Event {
    private final PlayerList playerList;
    private final Set<RecipeType<?>> recipeTypes = new LinkedHashSet<>();

    /**
     * No player is taken, so getPlayer always gives null here, unlike NeoForge, which names the
     * joining player.
     */
    public OnDatapackSyncEvent(PlayerList playerList) {
        this.playerList = playerList;
    }

    public PlayerList getPlayerList() { return playerList; }

    /** The player joining, or null when the sync goes to everyone after a reload. */
    public net.minecraft.server.level.@org.jspecify.annotations.Nullable ServerPlayer getPlayer() { return null; }

    public void sendRecipes(RecipeType<?>... types) {
        recipeTypes.addAll(List.of(types));
    }

    /** The recipe types whose recipes are sent to the clients. */
    public Set<RecipeType<?>> getRecipeTypes() {
        return recipeTypes;
    }

}
