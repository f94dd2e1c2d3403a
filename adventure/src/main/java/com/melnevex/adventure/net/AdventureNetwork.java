/*
 * Defines the mod's network protocol. Nested records give each packet an identifier and a byte
 * layout. register maps each client-to-server record to a handler that checks the decoded values
 * and passes them, along with the sending ServerPlayer, to a game-side method through
 * ctx.enqueueWork. Server-to-client records are registered with their codec only, so the server
 * can encode and send them. Every payload uses the VERSION string and the melnevex_adventure
 * namespace built by id(). register reads the registrar from a RegisterPayloadHandlersEvent, so it
 * only does its work when given that event.
 */
package com.melnevex.adventure.net;

import com.melnevex.adventure.gear.ArmorLook;
import com.melnevex.adventure.gear.PetCollar;
import com.melnevex.adventure.pack.ContainerSort;
import com.melnevex.adventure.pack.Pack;
import com.melnevex.adventure.pack.PackSort;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.progression.AdventureStat;
import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.spec.Calling;
import com.melnevex.adventure.spec.SpecTechniques;
import com.melnevex.adventure.species.KitMessages;
import com.melnevex.adventure.species.SpeciesSkills;
import com.melnevex.adventure.species.waking.Waking;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** All mod-specific packets in one place, as nested {@code CustomPacketPayload} records. */
public final class AdventureNetwork {
    /**
     * Passed to the registrar as the protocol version shared by every payload below. Change it
     * whenever any record's field order or codec changes, because client and server compare this
     * string when they negotiate the connection.
     */
    private static final String VERSION = "9";

    /**
     * Builds every packet identifier in the mod namespace, so id("wake") becomes
     * melnevex_adventure:wake. Each path passed in must be unique, because the registrar keys
     * payloads by these identifiers.
     */
    private static Identifier id(String path) { return Identifier.fromNamespaceAndPath("melnevex_adventure", path); }

    /**
     * All registration goes through the one registrar taken from the event. Each server-bound
     * handler first checks its input and then defers the real work. Client-bound payloads get only
     * a codec here.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered through r carries the same VERSION.
        PayloadRegistrar r = event.registrar(VERSION);
        // client -> server
        r.playToServer(SpendPoints.TYPE, SpendPoints.STREAM_CODEC, (p, ctx) -> {
            // The decoder already rejects lists longer than 64 entries, so AdventureStat.COUNT has
            // to stay at or below 64 for any SpendPoints packet to arrive at all.
            if (p.deltas().size() != AdventureStat.COUNT) return; // never trust wire sizes
            // Unboxes to a plain int[] here, so the deferred task captures a fixed array rather
            // than the payload's list.
            int[] d = p.deltas().stream().mapToInt(Integer::intValue).toArray();
            // The pattern both checks the type and binds sp. If the sender is not a ServerPlayer,
            // the packet is dropped silently.
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> AdventureProgression.spend(sp, d));
        });
        r.playToServer(ChannelLevels.TYPE, ChannelLevels.STREAM_CODEC, (p, ctx) -> {
            // VAR_INT can carry zero and negative numbers, so a packet decoding to -3 gets this
            // far. Only positive counts reach channel. There is no upper bound at this point.
            if (p.levels() <= 0) return;
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> AdventureProgression.channel(sp, p.levels()));
        });
        r.playToServer(SkillKey.TYPE, SkillKey.STREAM_CODEC, (p, ctx) -> {
            // Forwards the raw key edge without debouncing, so a press and its release arrive as
            // two separate calls with true and then false.
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> SpeciesSkills.key(sp, p.down()));
        });
        r.playToServer(TechniqueKey.TYPE, TechniqueKey.STREAM_CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> SpecTechniques.key(sp, p.down()));
        });
        r.playToServer(Wake.TYPE, Wake.STREAM_CODEC, (p, ctx) -> {
            // The species string is read with the codec's default length limit, while the omen is
            // capped at 32 characters. The handler checks neither value before Waking.wake
            // receives them.
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> Waking.wake(sp, p.species(), p.coat(), p.omen()));
        });
        r.playToServer(WakingScreen.TYPE, WakingScreen.STREAM_CODEC, (p, ctx) -> {
            // Reports whether the waking screen is open. The open flag is forwarded exactly as it
            // was sent.
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> Waking.screen(sp, p.open()));
        });
        r.playToServer(ChangeCoat.TYPE, ChangeCoat.STREAM_CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> Waking.changeCoat(sp, p.coat()));
        });
        r.playToServer(ChooseSpec.TYPE, ChooseSpec.STREAM_CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> Calling.choose(sp, p.spec()));
        });
        r.playToServer(KitAction.TYPE, KitAction.STREAM_CODEC, (p, ctx) -> {
            // The key string and the data int are forwarded unchanged. KitMessages.action decides
            // what each key means.
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> KitMessages.action(sp, p.key(), p.data()));
        });
        r.playToServer(OpenGear.TYPE, OpenGear.STREAM_CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> RpgEvents.openGear(sp));
        });
        r.playToServer(OpenPack.TYPE, OpenPack.STREAM_CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> Pack.open(sp));
        });
        // The name is already capped at 50 characters by the codec. The two flags choose the hand
        // and the name source.
        r.playToServer(NameCollar.TYPE, NameCollar.STREAM_CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> PetCollar.name(
                    sp, p.offhand(), p.fromTag(), p.name()));
        });
        r.playToServer(SortPack.TYPE, SortPack.STREAM_CODEC, (p, ctx) -> {
            // The raw int mode is turned into a PackSort.Mode only inside the deferred task, so it
            // runs on the main thread along with the sort.
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> PackSort.sort(
                    sp, PackSort.Mode.of(p.mode())));
        });
        r.playToServer(HideArmor.TYPE, HideArmor.STREAM_CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> ArmorLook.set(sp, p.slot(), p.hide()));
        });
        r.playToServer(SortContainer.TYPE, SortContainer.STREAM_CODEC, (p, ctx) -> {
            // menuId comes from the client. ContainerSort.sort receives it along with the player,
            // so it can compare it with the menu that player has open.
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> ContainerSort.sort(
                    sp, p.menuId(), PackSort.Mode.of(p.mode())));
        });
        r.playToServer(QuickStack.TYPE, QuickStack.STREAM_CODEC, (p, ctx) -> {
            // This fully qualified name is needed because the nested record
            // AdventureNetwork.QuickStack hides the simple name QuickStack in this class.
            if (ctx.player() instanceof ServerPlayer sp) ctx.enqueueWork(() -> com.melnevex.adventure.pack
                    .QuickStack.request(sp));
        });
        // server -> client
        r.playToClient(XpGain.TYPE, XpGain.STREAM_CODEC);
        // Client-bound types such as XpGain on the line above are registered by type and codec
        // alone. This method attaches no handler on this side for them.
        r.playToClient(SkillUp.TYPE, SkillUp.STREAM_CODEC);
        r.playToClient(OpenWaking.TYPE, OpenWaking.STREAM_CODEC);
        r.playToClient(OmenPreview.TYPE, OmenPreview.STREAM_CODEC);
        r.playToClient(WakingTitle.TYPE, WakingTitle.STREAM_CODEC);
        r.playToClient(OpenCalling.TYPE, OpenCalling.STREAM_CODEC);
        // The largest client-bound payload, whose list can hold up to 4096 longs.
        r.playToClient(KitFx.TYPE, KitFx.STREAM_CODEC);
    }

    /**
     * Cannot be instantiated. The class only holds static registration and nested records.
     */
    private AdventureNetwork() {}

    /** Client -> server: spend the held points (one entry per stat). */
    public record SpendPoints(List<Integer> deltas) implements CustomPacketPayload {
        /**
         * Every record exposes its Type, built from id(), so the registrar and type() share one
         * identifier.
         */
        public static final Type<SpendPoints> TYPE = new Type<>(AdventureNetwork.id("spend_points"));
        /**
         * One entry per stat is written as a varint-length list of varints. Decoding fails if the
         * list holds more than 64 entries.
         */
        public static final StreamCodec<ByteBuf, SpendPoints> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(64)), SpendPoints::deltas, SpendPoints::new);
        /**
         * Returns the shared TYPE so the network layer can find this payload's codec when it sends
         * the packet.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: channel this many levels. */
    public record ChannelLevels(int levels) implements CustomPacketPayload {
        public static final Type<ChannelLevels> TYPE = new Type<>(AdventureNetwork.id("channel_levels"));
        /**
         * A single varint. Values from 0 to 127 take one byte, and negative values take five.
         */
        public static final StreamCodec<ByteBuf, ChannelLevels> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ChannelLevels::levels, ChannelLevels::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: a skill key edge (true = pressed). */
    public record SkillKey(boolean down) implements CustomPacketPayload {
        public static final Type<SkillKey> TYPE = new Type<>(AdventureNetwork.id("skill_key"));
        public static final StreamCodec<ByteBuf, SkillKey> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, SkillKey::down, SkillKey::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: a spec-technique key edge (true = pressed). */
    public record TechniqueKey(boolean down) implements CustomPacketPayload {
        public static final Type<TechniqueKey> TYPE = new Type<>(AdventureNetwork.id("technique_key"));
        public static final StreamCodec<ByteBuf, TechniqueKey> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, TechniqueKey::down, TechniqueKey::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the picks from the waking screen. */
    public record Wake(String species, int coat, String omen) implements CustomPacketPayload {
        public static final Type<Wake> TYPE = new Type<>(AdventureNetwork.id("wake"));
        /**
         * Fields are written in declaration order: species, coat, then omen. Reordering them here
         * breaks older peers unless VERSION changes as well.
         */
        public static final StreamCodec<ByteBuf, Wake> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Wake::species, ByteBufCodecs.VAR_INT, Wake::coat,
                ByteBufCodecs.stringUtf8(32), Wake::omen, Wake::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: toggle one armor slot's hide-on-figure look. */
    public record HideArmor(int slot, boolean hide) implements CustomPacketPayload {
        public static final Type<HideArmor> TYPE = new Type<>(AdventureNetwork.id("hide_armor"));
        /**
         * slot is an unchecked varint. Its meaning and valid range are left to ArmorLook.set.
         */
        public static final StreamCodec<ByteBuf, HideArmor> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, HideArmor::slot, ByteBufCodecs.BOOL, HideArmor::hide,
                HideArmor::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: ask for the open container screen to be sorted. */
    public record SortContainer(int menuId, int mode) implements CustomPacketPayload {
        public static final Type<SortContainer> TYPE = new Type<>(AdventureNetwork.id("sort_container"));
        /**
         * Two varints in order, the menu id first and the mode second.
         */
        public static final StreamCodec<ByteBuf, SortContainer> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SortContainer::menuId, ByteBufCodecs.VAR_INT,
                SortContainer::mode, SortContainer::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: a quick-stack request. */
    public record QuickStack() implements CustomPacketPayload {
        public static final Type<QuickStack> TYPE = new Type<>(AdventureNetwork.id("quick_stack"));
        /**
         * A unit codec writes no bytes. Decoding returns the one shared instance, which is equal
         * to any new QuickStack() because the record has no components.
         */
        public static final StreamCodec<ByteBuf, QuickStack> STREAM_CODEC = StreamCodec.unit(new QuickStack());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the coat pick for an existing figure. */
    public record ChangeCoat(int coat) implements CustomPacketPayload {
        public static final Type<ChangeCoat> TYPE = new Type<>(AdventureNetwork.id("change_coat"));
        /**
         * Carries only the coat index. The rest of the existing figure is not resent.
         */
        public static final StreamCodec<ByteBuf, ChangeCoat> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ChangeCoat::coat, ChangeCoat::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the waking screen was opened or closed. */
    public record WakingScreen(boolean open) implements CustomPacketPayload {
        public static final Type<WakingScreen> TYPE = new Type<>(AdventureNetwork.id("waking_screen"));
        public static final StreamCodec<ByteBuf, WakingScreen> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, WakingScreen::open, WakingScreen::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: the chosen spec. */
    public record ChooseSpec(String spec) implements CustomPacketPayload {
        public static final Type<ChooseSpec> TYPE = new Type<>(AdventureNetwork.id("choose_spec"));
        public static final StreamCodec<ByteBuf, ChooseSpec> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, ChooseSpec::spec, ChooseSpec::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: a kit-sheet action button. */
    public record KitAction(String key, int data) implements CustomPacketPayload {
        public static final Type<KitAction> TYPE = new Type<>(AdventureNetwork.id("kit_action"));
        /**
         * The key string comes before the data varint. That string has no small length cap, unlike
         * NameCollar's name.
         */
        public static final StreamCodec<ByteBuf, KitAction> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, KitAction::key, ByteBufCodecs.VAR_INT, KitAction::data,
                KitAction::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: open the gear screen. */
    public record OpenGear() implements CustomPacketPayload {
        public static final Type<OpenGear> TYPE = new Type<>(AdventureNetwork.id("open_gear"));
        /**
         * Carries no data. The packet's arrival alone is the request.
         */
        public static final StreamCodec<ByteBuf, OpenGear> STREAM_CODEC = StreamCodec.unit(new OpenGear());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: open the pack. */
    public record OpenPack() implements CustomPacketPayload {
        public static final Type<OpenPack> TYPE = new Type<>(AdventureNetwork.id("open_pack"));
        public static final StreamCodec<ByteBuf, OpenPack> STREAM_CODEC = StreamCodec.unit(new OpenPack());
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: sort the pack by the given mode. */
    public record SortPack(int mode) implements CustomPacketPayload {
        public static final Type<SortPack> TYPE = new Type<>(AdventureNetwork.id("sort_pack"));
        /**
         * Built with map instead of composite. Since there is only one field, the bytes on the
         * wire are the same as a single-field composite: one varint.
         */
        public static final StreamCodec<ByteBuf, SortPack> STREAM_CODEC =
                ByteBufCodecs.VAR_INT.map(SortPack::new, SortPack::mode);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: name the collar in the main or off hand. */
    public record NameCollar(boolean offhand, boolean fromTag, String name) implements CustomPacketPayload {
        public static final Type<NameCollar> TYPE = new Type<>(AdventureNetwork.id("name_collar"));
        /**
         * Two booleans followed by the name. Decoding fails for a name longer than 50 characters.
         */
        public static final StreamCodec<ByteBuf, NameCollar> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, NameCollar::offhand, ByteBufCodecs.BOOL, NameCollar::fromTag,
                ByteBufCodecs.stringUtf8(50), NameCollar::name, NameCollar::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---- server -> client ----

    /** Server -> client: an XP gain to show. */
    public record XpGain(int amount, String source, int level, int elite) implements CustomPacketPayload {
        public static final Type<XpGain> TYPE = new Type<>(AdventureNetwork.id("xp_gain"));
        /**
         * The order on the wire is amount, source, level, elite. The client's decoder depends on
         * this same sequence.
         */
        public static final StreamCodec<ByteBuf, XpGain> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, XpGain::amount, ByteBufCodecs.STRING_UTF8, XpGain::source,
                ByteBufCodecs.VAR_INT, XpGain::level, ByteBufCodecs.VAR_INT, XpGain::elite,
                XpGain::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: a skill reached a new level. */
    public record SkillUp(int skill, int level) implements CustomPacketPayload {
        public static final Type<SkillUp> TYPE = new Type<>(AdventureNetwork.id("skill_up"));
        /**
         * skill is sent as a plain varint index, not as a name.
         */
        public static final StreamCodec<ByteBuf, SkillUp> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SkillUp::skill, ByteBufCodecs.VAR_INT, SkillUp::level,
                SkillUp::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: open the waking screen. */
    public record OpenWaking(boolean first) implements CustomPacketPayload {
        public static final Type<OpenWaking> TYPE = new Type<>(AdventureNetwork.id("open_waking"));
        /**
         * The first flag tells the client whether this is the initial opening. It is written as a
         * single boolean byte.
         */
        public static final StreamCodec<ByteBuf, OpenWaking> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, OpenWaking::first, OpenWaking::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: the omen to preview. */
    public record OmenPreview(String omen) implements CustomPacketPayload {
        public static final Type<OmenPreview> TYPE = new Type<>(AdventureNetwork.id("omen_preview"));
        public static final StreamCodec<ByteBuf, OmenPreview> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, OmenPreview::omen, OmenPreview::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: the finished waking title. */
    public record WakingTitle(String species, int coat, String omen) implements CustomPacketPayload {
        public static final Type<WakingTitle> TYPE = new Type<>(AdventureNetwork.id("waking_title"));
        /**
         * The same three fields as Wake. Here, though, omen uses the default length limit instead
         * of 32 characters.
         */
        public static final StreamCodec<ByteBuf, WakingTitle> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, WakingTitle::species, ByteBufCodecs.VAR_INT,
                WakingTitle::coat, ByteBufCodecs.STRING_UTF8, WakingTitle::omen,
                WakingTitle::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: open the calling screen. */
    public record OpenCalling(boolean first) implements CustomPacketPayload {
        public static final Type<OpenCalling> TYPE = new Type<>(AdventureNetwork.id("open_calling"));
        public static final StreamCodec<ByteBuf, OpenCalling> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, OpenCalling::first, OpenCalling::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: kit effect data, interpreted per {@code key}. */
    public record KitFx(String key, int data, List<Long> values) implements CustomPacketPayload {
        public static final Type<KitFx> TYPE = new Type<>(AdventureNetwork.id("kit_fx"));
        /**
         * values holds up to 4096 varlongs, each taking 1 to 10 bytes. Lists longer than that fail
         * to decode, so senders must keep them within the cap.
         */
        public static final StreamCodec<ByteBuf, KitFx> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, KitFx::key, ByteBufCodecs.VAR_INT, KitFx::data,
                ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(4096)), KitFx::values, KitFx::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
