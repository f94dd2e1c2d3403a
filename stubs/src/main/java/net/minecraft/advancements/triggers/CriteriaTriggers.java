// Stand-in for Minecraft's net.minecraft.advancements.triggers.CriteriaTriggers
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.criterion.DefaultBlockInteractionTrigger;
import net.minecraft.advancements.criterion.FilledBucketTrigger;
import net.minecraft.advancements.criterion.ItemUsedOnLocationTrigger;
import net.minecraft.advancements.criterion.PlayerInteractTrigger;

/** The advancement triggers game code fires. */
public final class CriteriaTriggers {
    /**
     * Plain instances; Minecraft registers each trigger in its trigger registry.
     */
    public static final FilledBucketTrigger FILLED_BUCKET = new FilledBucketTrigger();
    public static final PlayerInteractTrigger PLAYER_INTERACTED_WITH_ENTITY = new PlayerInteractTrigger();
    public static final ItemUsedOnLocationTrigger ITEM_USED_ON_BLOCK = new ItemUsedOnLocationTrigger();
    public static final DefaultBlockInteractionTrigger DEFAULT_BLOCK_USE = new DefaultBlockInteractionTrigger();

    private CriteriaTriggers() {
    }
}
