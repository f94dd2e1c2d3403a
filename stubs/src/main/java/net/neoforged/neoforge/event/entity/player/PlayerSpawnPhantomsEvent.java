// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerSpawnPhantomsEvent
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;

/** Fired when phantoms would come for a sleepless player; DENY keeps them away. */
public class PlayerSpawnPhantomsEvent extends PlayerEvent {
    /** Whether phantoms come: as the game decides, always, or never. */
    public enum Result { ALLOW, DEFAULT, DENY }

    private Result result = Result.DEFAULT;

    /**
     * phantomsToSpawn is ignored and there is no getResult(), unlike NeoForge.
     */
    public PlayerSpawnPhantomsEvent(Player player, int phantomsToSpawn) {
        super(player);
    }



    public void setResult(Result result) { this.result = result; }
}
