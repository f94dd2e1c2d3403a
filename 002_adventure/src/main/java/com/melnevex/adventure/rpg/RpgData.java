/*
 * Registers four data attachments under the melnevex_adventure namespace and gives getters for
 * reading them from players and entities. RPG and TUFT are saved and synced only to the owning
 * player. GEAR is saved and kept across death but has no sync. MOB is saved, and its sync filter
 * accepts any receiving player with a connection. register must be given the mod event bus so the
 * deferred suppliers resolve before any getter runs.
 */
package com.melnevex.adventure.rpg;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class RpgData {
    public static final int RINGS = 10;
    public static final int AMULET = 10;
    public static final int BELT = 11;
    /**
     * Length of every gear list: the default list and each loaded list are sized to it, so indexes
     * 0 to 11 are always present.
     */
    public static final int GEAR_SLOTS = 12;

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_adventure");

    /**
     * Per-player state defaulting to RpgState.NEW, copied to the new player on death, and sent
     * only to the holder itself when that player has a network connection.
     */
    public static final Supplier<AttachmentType<RpgState>> RPG = ATTACHMENTS.register("rpg",
            () -> AttachmentType.builder(() -> RpgState.NEW)
                    .serialize(RpgState.MAP_CODEC)
                    .copyOnDeath()
                    .sync((holder, to) -> holder == to && to.connection != null, RpgState.STREAM_CODEC)
                    .build());

    /**
     * Defaults to -1 and has no copyOnDeath, so a respawned player falls back to -1.
     */
    public static final Supplier<AttachmentType<Float>> TUFT = ATTACHMENTS.register("tuft",
            () -> AttachmentType.builder(() -> -1F)
                    .serialize(Codec.FLOAT.fieldOf("tuft"))
                    .sync((holder, to) -> holder == to && to.connection != null, ByteBufCodecs.FLOAT)
                    .build());

    /**
     * Loaded lists pass through sized, so a save with fewer or more entries still yields exactly
     * GEAR_SLOTS stacks; saving writes the list as is.
     */
    public static final Supplier<AttachmentType<List<ItemStack>>> GEAR = ATTACHMENTS.register("gear",
            () -> AttachmentType.builder(() -> NonNullList.withSize(GEAR_SLOTS, ItemStack.EMPTY))
                    .serialize(ItemStack.OPTIONAL_CODEC.listOf()
                            .xmap(RpgData::sized, stacks -> stacks)
                            .fieldOf("slots"))
                    .copyOnDeath()
                    .build());

    /**
     * Unlike RPG, the sync filter does not require holder == to, so any connected player the
     * attachment is synced to receives it.
     */
    public static final Supplier<AttachmentType<MobInfo>> MOB = ATTACHMENTS.register("mob",
            () -> AttachmentType.builder(() -> MobInfo.NONE)
                    .serialize(MobInfo.MAP_CODEC)
                    .sync((holder, to) -> to.connection != null, MobInfo.STREAM_CODEC)
                    .build());

    /**
     * Copies saved stacks into a fresh list of empty stacks: a 5-entry save fills slots 0 to 4 and
     * leaves 5 to 11 empty, and a 15-entry save drops entries 12 to 14.
     */
    private static java.util.List<ItemStack> sized(java.util.List<ItemStack> saved) {
        NonNullList<ItemStack> out = NonNullList.withSize(GEAR_SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < GEAR_SLOTS && i < saved.size(); i++) {
            out.set(i, saved.get(i));
        }
        return out;
    }

    public static void register(IEventBus modEventBus) {
        ATTACHMENTS.register(modEventBus);
    }

    /**
     * getData attaches and returns the default RpgState when the player has none yet.
     */
    public static RpgState rpg(Player player) {
        return player.getData(RPG);
    }

    /**
     * getExistingData means reading a mob that was never assigned info returns NONE without
     * attaching anything to it.
     */
    public static MobInfo mob(net.minecraft.world.entity.Entity entity) {
        return entity.getExistingData(MOB).orElse(MobInfo.NONE);
    }

    public static List<ItemStack> gear(Player player) {
        return player.getData(GEAR);
    }

    private RpgData() {
    }
}
