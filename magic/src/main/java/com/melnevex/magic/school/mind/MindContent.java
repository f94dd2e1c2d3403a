/*
 * Declares Mind's registry-backed content and the player attachment that records the first-slip
 * hint. Two deferred registers, one for items and one for attachment types, are attached to the
 * mod bus in register(). That must happen before HEARTSTRING.get() or STATE resolve. state() and
 * setState() read and write the MindState attachment. The attachment is serialized through its map
 * codec and copied on death. BEGUILED is registered with BondKinds when the class initialises.
 */
package com.melnevex.magic.school.mind;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.bond.BondKind;
import com.melnevex.core.bond.BondKinds;
import com.melnevex.core.bond.Standing;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Mind's content: a simple item, the {@link Company Heartstring}, a player
 * attachment holding whether the first-slip hint was shown, and the
 * {@link BondKind Beguiled} bond kind.
 */
public final class MindContent {
    private MindContent() {}

    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "melnevex_magic");

    /** The keepsake a creature gives through {@link Company}. */
    public static final DeferredItem<Item> HEARTSTRING =
            ITEMS.registerSimpleItem("heartstring", () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    public record MindState(boolean hinted) {
        public static final MindState EMPTY = new MindState(false);
        /**
         * A saved entry without a "hinted" field decodes as false, so older or empty data reads
         * the same as EMPTY.
         */
        public static final MapCodec<MindState> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.BOOL.optionalFieldOf("hinted", false).forGetter(MindState::hinted)
        ).apply(i, MindState::new));
    }

    /** Mind's own no-spam flag — whether this player was already given the first-slip hint. */
    public static final Supplier<AttachmentType<MindState>> STATE = ATTACHMENTS.register("mind",
            () -> AttachmentType.builder(() -> MindState.EMPTY).serialize(MindState.MAP_CODEC).copyOnDeath().build());

    /**
     * getExistingData does not attach anything, so a player whose flag was never set gets EMPTY
     * and carries no attachment.
     */
    public static MindState state(Player player) {
        return player.getExistingData(STATE).orElse(MindState.EMPTY);
    }

    /**
     * Replaces the whole record. Because the type is built with copyOnDeath, a hint already shown
     * stays recorded after respawn.
     */
    public static void setState(ServerPlayer player, MindState state) {
        player.setData(STATE, state);
    }

    /** The allied bond kind left by a charm. */
    public static final BondKind BEGUILED = BondKinds.register(new BondKind(id("beguiled"), Standing.ALLIED, false));

    /**
     * Both deferred registers must be hooked to the mod bus here; without it the heartstring item
     * and the attachment type never register.
     */
    static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        ATTACHMENTS.register(modBus);
        modBus.addListener(MindContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Compares tab keys by reference; every other tab returns without adding anything.
        if (event.getTabKey() != CoreCreativeTabs.MAGIC.getKey()) return;
        event.accept(HEARTSTRING.get());
    }

    static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("melnevex_magic", path);
    }
}
